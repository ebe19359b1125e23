/*
 * Keeps the latest status string for each device command key in a static map behind a lazily
 * created singleton. Status "-3" is never stored. Because the map is static, all instances share
 * it.
 */
package com.valtetor.util;

import java.util.HashMap;

/**
 * 
 *@描述:无人机命令管理
 */
public class CommandManager {
	private static CommandManager instance;
	private final String tag = getClass().getSimpleName();

	private static final HashMap<String, String> mDeviceStatus = new HashMap<String, String>();// 无人机状态输出命令

	public static CommandManager getInstance() {
		if (instance == null) {
			instance = new CommandManager();
		}
		return instance;
	}

	public String getDeviceStatus(String cmdNumber) {
		// Returns null for a key that was never set or has been cleared.
		return mDeviceStatus.get(cmdNumber);
	}

	public void setDeviceStatus(String key, String status) {
		// The status must be non-null; "-3" keeps whatever value the key already had.
		if (status.equals("-3")) {
			return;
		}
		mDeviceStatus.put(key, status);
	}

	public void clearDeviceStatus() {
		mDeviceStatus.clear();
	}

}
