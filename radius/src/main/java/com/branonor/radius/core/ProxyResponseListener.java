package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * Handle a proxy response
 */
public interface ProxyResponseListener {

    /**
     * Proxy response handler. Once called it must handle a new proxy response,
     * 
     * @param proxyPacketResponse The packet returned by the proxy server
     * @param proxySocketAddress The socket address related with the response
     * @param requestEntry The {@link UDPRequestEntry} related with that response
     */
    public void notify(DatagramPacket proxyPacketResponse, InetSocketAddress proxySocketAddress,
            UDPRequestEntry requestEntry);
}
