/*
 * Contract for registering a packet to forward to a RADIUS client with its request entry, and for
 * letting a session check for a proxy response and act on it.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public interface ProxyResponsesProcessor {

    void add(DatagramPacket packetToForward,
             InetSocketAddress radiusClientSocketAddress, UDPRequestEntry udpRequestEntry);

    boolean notFoundResponseFor(RadiusSession session);

    void onProxyResponseReceived(RadiusSession session) throws Exception;

}
