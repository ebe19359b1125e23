package com.fh.util;

/**
 * onProgress receives a percentage from 0 to 100. onTcpResult receives the connection result as a
 * socket id.
 */
public interface ITcpListener {
    /**
     * 用于返回连接tcp服务结果
     * @param sockId
     */
    void onTcpResult(int sockId);

    /**
     * 0 - 100,用于进度进行中的百分比
     * @param per
     */
    void onProgress(int per);
}
