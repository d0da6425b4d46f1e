/*
 * A queued incoming request holds the raw datagram, its parsed attributes, the shared secret
 * chosen for its sender and the socket it arrived on, so the processor can decode and answer it
 * later. addRequestEntry parses the packet and enqueues the entry in one step.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Optional;

public class UDPRequestEntry extends UDPProcessingEntry {

  private RadiusLibFacade.AttributesContainer attributesContainer;
  private String sharedSecret;
  private DatagramSocket serverSocket;

  private static final SharedSecret EMPTY_SHARED_SECRET = new SharedSecret();

  public static boolean addRequestEntry(DatagramPacket packetIn, String sharedSecret, DatagramSocket serverSocket) {
    UDPRequestEntry entry = new UDPRequestEntry(packetIn, RadiusLibFacade.getAttributeContainer(packetIn),
        sharedSecret, serverSocket);
    return addEntry(entry);
  }

  protected UDPRequestEntry(DatagramPacket packetIn, RadiusLibFacade.AttributesContainer attributesContainer, String sharedSecret, DatagramSocket serverSocket) {
    // The datagram's sender address becomes the entry's socket address, which is later read for
    // the source IP.
    super(packetIn, (InetSocketAddress)packetIn.getSocketAddress());
    this.attributesContainer = attributesContainer;
    this.sharedSecret = sharedSecret;
    this.serverSocket = serverSocket;
    this.isResponse = false;
  }

  public RadiusLibFacade.AttributesContainer getAttributesContainer() {
    return attributesContainer;
  }

  public String getSharedSecret() {
    return sharedSecret;
  }

  public DatagramSocket getServerSocket() {
    return serverSocket;
  }

  public void updatePacketIdentifier(SAAccessRequest accessRequest) {
    // Byte 1 of the RADIUS header is the identifier, and writing both the raw bytes and the parsed
    // packet keeps them matching. The cast keeps only the low 8 bits, so an identifier of 300 is
    // stored as 44.
    getPacketIn().getData()[1] = (byte) accessRequest.getPacketIdentifier();
    getAttributesContainer().getRadiusPacket().setPacketIdentifier(accessRequest.getPacketIdentifier());
  }

  public String printPacketIdentifier() {
    return "" + getAttributesContainer().getRadiusPacket().getPacketIdentifier();
  }

  public String getSourceIPAddressWithoutSlash() {
    String sourceIP = getSocketAddress().getAddress().toString();
    if (sourceIP != null && sourceIP.startsWith("/")) {
      sourceIP = sourceIP.substring(1);
    }
    return sourceIP;
  }

  public String getNASIPAddressWithoutSlash() {
    // A missing NAS-IP-Address becomes an empty string instead of null.
    String nasIP = Optional.ofNullable(getAttributesContainer().getNASIPAddress()).orElse("");
    if (nasIP.startsWith("/")) {
      nasIP = nasIP.substring(1);
    }
    return nasIP;
  }

  public void validateSharedSecret() {
    if(EMPTY_SHARED_SECRET.equals(sharedSecret)) {
      throw new IllegalArgumentException("shared secret cannot be empty.");
    }
  }
}
