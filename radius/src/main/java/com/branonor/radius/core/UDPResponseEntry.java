/*
 * Queue entry for a reply received from a proxied server. It is marked as a response and carries
 * the original request entry, so the processor can either finish that request after an
 * Access-Accept or relay any other reply.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class UDPResponseEntry extends UDPProcessingEntry {

  private UDPRequestEntry udpRequestEntry;

  private UDPResponseEntry(DatagramPacket packetIn, InetSocketAddress inetSocketAddress, UDPRequestEntry udpRequestEntry) {
    super(packetIn, inetSocketAddress);
    this.isResponse = true;
    this.udpRequestEntry = udpRequestEntry;
  }

  public static void addResponseEntry(DatagramPacket reply, InetSocketAddress inetSocketAddress, UDPRequestEntry udpRequestEntry) {
    addEntry(createUDPResponseEntry(reply, inetSocketAddress, udpRequestEntry));
  }

  public static UDPResponseEntry createUDPResponseEntry(DatagramPacket reply, InetSocketAddress inetSocketAddress, UDPRequestEntry udpRequestEntry) {
    return new UDPResponseEntry(reply, inetSocketAddress, udpRequestEntry);
  }

  public UDPRequestEntry getUdpRequestEntry() {
    return udpRequestEntry;
  }
}
