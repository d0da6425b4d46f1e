/*
 * Receives RADIUS datagrams on the configured server socket in a loop and queues each one, with
 * the shared secret chosen for its sender, for the processor thread. To pick the secret, it
 * decodes the packet with the server's default secret and looks up the client from its NAS and
 * source addresses. It falls back to the default whenever decoding or lookup fails or no client
 * matches. Other threads set the volatile active flag through setConfiguration or setActive, and
 * that flag ends the loop. Switching it off also closes the socket, so a blocked receive returns.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.tinyradius.packet.RadiusPacket;

public class UDPListener extends RadiusLibFacade.AbstractUDPListener {
  /**
   * 4096 bytes is the largest packet RADIUS allows.
   */
  private static final int MAX_SIZE = 4096;
  private static final Logger logger = LoggerFactory.getLogger(UDPListener.class);
  private String sharedSecret;

  private String lastErrorStr = null;
  private long lastErrorMS = 0;
  /**
   * Milliseconds during which a repeated identical error is not logged again.
   */
  private static final long EXCEPTION_REPEAT_SKIP = 60000;

  @Override
  public void run() {
    logger.debug("Listening on UDP socket...");
    ServerConfig.getInstance().refreshServerSocket();
    DatagramSocket serverSocket = ServerConfig.getInstance().getServerSocket();
    while (active) {
      // A fresh buffer is needed each time because the queued packet is read later by another
      // thread; reusing one buffer would overwrite data still waiting in the queue.
      DatagramPacket packetIn = new DatagramPacket(new byte[MAX_SIZE], MAX_SIZE);
      try {
        serverSocket.receive(packetIn);
        UDPRequestEntry.addRequestEntry(packetIn, resolveSharedSecret(packetIn), serverSocket);
        // A successful receive resets the repeat filter, so the next error is logged at once.
        lastErrorStr = null;
      } catch (Throwable e) {
        if (active) {
          // An error is logged if it differs from the last one or if the last was logged at least
          // 60000 ms ago. The socket is refreshed only on IOExceptions that pass this filter.
          if (!e.toString().equals(lastErrorStr) ||
                  System.currentTimeMillis() - lastErrorMS >= EXCEPTION_REPEAT_SKIP) {
            logger.error("Radius server error", e);
            lastErrorStr = e.toString();
            lastErrorMS = System.currentTimeMillis();
            if (e instanceof IOException) {
              ServerConfig.getInstance().refreshServerSocket();
              serverSocket = ServerConfig.getInstance().getServerSocket();
            }
          }
        }
      }
    }
  }

  @Override
  protected void setConfiguration(Map<String, String> props) {
    String portKey = props.get("port");
    if (portKey != null && ServerConfig.getInstance().getServerSocket() != null) {
      // The listener starts active only when a port is configured and the server socket already
      // exists.
      active = true;
    }
    sharedSecret = ServerConfig.getInstance().getStoredSharedSecretUsingKey(props.get("sharedSecret")).printSecret();
  }

  private volatile boolean active = false;

  @Override
  public boolean getActive() {
    return active;
  }

  @Override
  public void setActive(boolean active) {
    if (this.active && !active) {
      this.active = false;
      ServerConfig.getInstance().closeServerSocket();
    } else {
      this.active = active;
    }
  }

  public String getRadiusServerSharedSecret() {
    return sharedSecret;
  }

  public String resolveSharedSecret(DatagramPacket packetIn) {
    // Only the received length is decoded, not the whole 4096-byte buffer.
    byte[] bytes = Arrays.copyOfRange(packetIn.getData(), 0, packetIn.getLength());

    try {
      RadiusPacket radiusPacket = SAAccessRequest.decodeRequestPacket(bytes, getRadiusServerSharedSecret());
      return resolveSharedSecret(radiusPacket, (InetSocketAddress)packetIn.getSocketAddress());
    } catch (Exception e) {
      // we failed so we will just use the default shared secret
      return getRadiusServerSharedSecret();
    }
  }

  public String resolveSharedSecret(RadiusPacket radiusPacket, InetSocketAddress inetSocketAddress) {
    RadiusLibFacade.AttributesContainerImpl attributesContainer =
        new RadiusLibFacade.AttributesContainerImpl((SAAccessRequest) radiusPacket);
    String nasIP = getValueOrEmptyWithoutSlash(attributesContainer.getNASIPAddress());
    String sourceIP = getValueOrEmptyWithoutSlash(inetSocketAddress.getAddress().toString());
    MultiValueMap<String, ?> attributes = attributesContainer.getAttributes();
    RadiusClient radiusClient  = RadiusClientManager.getInstance().getClient(nasIP, sourceIP, attributes);
    return (radiusClient != null) ?
        radiusClient.printUnmaskedSharedSecretOrDefault(getRadiusServerSharedSecret()) :
        getRadiusServerSharedSecret();
  }

  private String getValueOrEmptyWithoutSlash(String value) {
    String nonNullValue = Optional.ofNullable(value).orElse("");
    if (nonNullValue.startsWith("/")) {
      nonNullValue = nonNullValue.substring(1);
    }
    return nonNullValue;
  }
}
