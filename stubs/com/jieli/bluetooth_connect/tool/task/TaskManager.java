// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): the worker thread BLE writes
// run on, one after the other.
package com.jieli.bluetooth_connect.tool.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private static volatile TaskManager instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    public void submit(Runnable task) {
        executor.execute(task);
    }

    public void close() {
        executor.shutdownNow();
        instance = null;
    }
}
