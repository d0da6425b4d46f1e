/*
 * Base type for work items passed from UDP receiving code to the processing thread through one
 * static, unbounded queue that request and response entries share.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.RadiusPacket;

public class UDPProcessingEntry {

  private static Logger logger = LoggerFactory.getLogger(UDPProcessingEntry.class);

  private static final BlockingQueue<UDPProcessingEntry> queue = new LinkedBlockingQueue<>();

  private InetSocketAddress socketAddress;
  private DatagramPacket packetIn;
  protected boolean isResponse;

  protected UDPProcessingEntry(DatagramPacket packetIn, InetSocketAddress inetSocketAddress) {
    this.packetIn = packetIn;
    this.socketAddress = inetSocketAddress;
  }

  public InetSocketAddress getSocketAddress() {
    return socketAddress;
  }

  public DatagramPacket getPacketIn() {
    return packetIn;
  }

  /**
   * Blocks until an entry is available and returns whatever comes next, which may be a response
   * entry as well as a request.
   */
  public static UDPProcessingEntry takeRequestEntry() throws InterruptedException {
    return queue.take();
  }

  public boolean isResponse() {
    return isResponse;
  }

  public static boolean addEntry(UDPProcessingEntry entry) {
    return queue.add(entry);
  }

  public boolean isAccessAccept() {
    // The first byte of a RADIUS packet is its code, so this compares that code with
    // Access-Accept.
    return  (packetIn.getData()[0] == RadiusPacket.ACCESS_ACCEPT);
  }

}
