// Stand-in for the JieLi stream SDK interface (not served by any registry): the command transport
// that the in-tree UdpClientImpl implements.
package com.jieli.lib.stream.interfaces;

public interface ICommandApi {
    void createClient(String ip, int port);

    void closeClient();

    void sendCommand(String id, String cmd, String... params);
}
