/*
 * Puts each reply from a proxied server back on the shared processing queue as a response entry
 * linked to the request it answers.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class UDPProcessingProxyResponseListener implements ProxyResponseListener {
  @Override
  public void notify(DatagramPacket reply, InetSocketAddress inetSocketAddress, UDPRequestEntry udpRequestEntry) {
    UDPResponseEntry.addResponseEntry(reply, inetSocketAddress, udpRequestEntry);
  }
}
