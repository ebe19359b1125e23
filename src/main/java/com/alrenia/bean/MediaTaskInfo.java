package com.alrenia.bean;

/**
 * One job for MediaTask: the file and the operation to run on it.
 */
public class MediaTaskInfo {
    private FileInfo info;
    private int op;

    public FileInfo getInfo() {
        return info;
    }

    public void setInfo(FileInfo info) {
        this.info = info;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }
}
