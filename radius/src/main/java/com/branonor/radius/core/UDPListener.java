/*
 * Receives RADIUS datagrams on the shared server socket in a loop, picks a shared secret for each
 * one, and hands the packet, the secret and the socket to UDPRequestEntry. run() counts down
 * readyLatch once it has fetched the socket, so callers of awaitReady can wait for that point. The
 * loop keeps going only while active is true, and setConfiguration sets it true only when a port
 * is configured and a socket exists. Any failure while choosing a secret falls back to the global
 * shared secret. Receive errors are logged with repeat suppression, and an IOException triggers a
 * socket rebind.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.tinyradius.packet.RadiusPacket;

/**
 * This is the listener thread for UDP packets
 * 
 */
public class UDPListener extends RadiusLibFacade.AbstractUDPListener {
    /**
     * Size of the receive buffer for each datagram; DatagramSocket.receive drops any bytes beyond
     * this length.
     */
    private static final int MAX_SIZE = 4096;
    private static final Logger logger = LoggerFactory.getLogger(UDPListener.class);
    private static final String SHARED_SECRET_KEY = "radius.shared_secret";

    /**
     * Volatile so that a secret written by refreshSharedSecret or setConfiguration is seen by the
     * receive loop thread.
     */
    private volatile String sharedSecret;

    @Override
    public void run() {
        logger.debug("Listening on UDP socket...");
        DatagramSocket serverSocket = ServerConfig.getInstance().getServerSocket();
        // Signal that the listener is bound and ready.  This sits here so that the listener
        // binds before signaling -- guaranteeing that the server socket has been created.
        readyLatch.countDown();
        while (active) {
            // A fresh buffer is needed for each datagram because the packet object is passed on
            // with its data; reusing one would let the next receive overwrite bytes still waiting
            // to be processed.
            DatagramPacket packetIn = new DatagramPacket(new byte[MAX_SIZE], MAX_SIZE);
            try {
                // Blocking call...
                serverSocket.receive(packetIn);
                UDPRequestEntry.addRequestEntry(packetIn, resolveSharedSecret(packetIn), serverSocket);
                // Cleared so the next error is logged at once, even if it matches the previous
                // one.
                lastErrorStr = null;
            } catch (Throwable e) {
                // If it is broken then restart it
                if (active && (!e.toString().equals(lastErrorStr) || System.currentTimeMillis() - lastErrorMS >= EXCEPTION_REPEAT_SKIP)) {
                    // Reached only while active and when the error text differs from the last one
                    // or at least 60000 ms have passed; e.g. the same IOException repeating every
                    // second is logged, and rebinding attempted, about once a minute.
                    logger.error("Radius server error", e);
                    lastErrorStr = e.toString();
                    lastErrorMS = System.currentTimeMillis();
                    if (e instanceof IOException) {
                        try {
                            ServerConfig.getInstance().refreshServerSocket();
                            // Re-read after the refresh so the loop stops using the old socket; if
                            // the rebind fails, the old socket stays and the next receive fails
                            // again.
                            serverSocket = ServerConfig.getInstance().getServerSocket();
                        } catch (SocketException se) {
                            logger.error("Failed to rebind the RADIUS server UDP socket", se);
                        }
                    }
                }
            }
        }
    }

    private String readGlobalSharedSecret(String key) {
        return ServerConfig.getInstance().getStoredSharedSecretUsingKey(key).printSecret();
    }

    public void refreshSharedSecret() {
        this.sharedSecret = readGlobalSharedSecret(SHARED_SECRET_KEY);
    }

    @Override
    protected void setConfiguration(Map<String, String> props) {
        String portKey = props.get("port");
        // Without a port key or an existing socket, active stays false and run() exits right after
        // counting down the latch.
        if (portKey != null && ServerConfig.getInstance().getServerSocket() != null) {
            active = true;
        }
        // The "sharedSecret" property is a lookup key into the stored secrets, not the secret
        // itself.
        sharedSecret = readGlobalSharedSecret(props.get("sharedSecret"));
    }

    private static final long EXCEPTION_REPEAT_SKIP = 60000;
    private String lastErrorStr = null;
    private long lastErrorMS = 0;
    private volatile boolean active = false;

    /** Latch signaled by run() once the UDP server socket is bound and ready to receive. */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        // Closing the socket makes a blocked receive throw; since active is already false, the
        // catch logs nothing and the loop ends.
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

    /**
     * Blocks until the UDP listener thread has bound the server socket and is ready to receive.
     *
     * @param timeoutMs maximum time to wait in milliseconds
     * @return true if the listener became ready within the timeout, false otherwise
     * @throws InterruptedException if the calling thread is interrupted while waiting
     */
    public boolean awaitReady(long timeoutMs) throws InterruptedException {
        return readyLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public  String resolveSharedSecret(DatagramPacket packetIn) {

        // Only the received length is copied, since the buffer is always MAX_SIZE long.
        byte[] bytes = Arrays.copyOfRange(packetIn.getData(), 0, packetIn.getLength());
        RadiusPacket radiusPacket = null;
        try {
            // Decoding uses the global secret; any failure here, including the cast of the socket
            // address, returns the global secret.
            radiusPacket = SAAccessRequest.decodeRequestPacket(bytes, this.getRadiusServerSharedSecret());
            return resolveSharedSecret(radiusPacket, (InetSocketAddress)packetIn.getSocketAddress());
        } catch (Exception e) {
            return this.getRadiusServerSharedSecret();
        }


    }

    public  String resolveSharedSecret(RadiusPacket radiusPacket, InetSocketAddress inetSocketAddress) {
        RadiusLibFacade.AttributesContainerImpl attributesContainer = new RadiusLibFacade.AttributesContainerImpl((SAAccessRequest) radiusPacket);
        String nasIP = getValueOrEmptyWithoutSlash(attributesContainer.getNASIPAddress());
        String sourceIP = getValueOrEmptyWithoutSlash(inetSocketAddress.getAddress().toString());
        MultiValueMap<String, ?> attributes = attributesContainer.getAttributes();

        RadiusClient radiusClient = RadiusClientManager.getInstance().getClient(nasIP, sourceIP, attributes);
        if (radiusClient != null) {
            // A matching client supplies its own unmasked secret, with the global secret as the
            // default.
            return radiusClient.printUnmaskedSharedSecretOrDefault(this.getRadiusServerSharedSecret());
        } else {
            return this.getRadiusServerSharedSecret();
        }
    }

    private String getValueOrEmptyWithoutSlash(String value) {
        String nonNullValue = Optional.ofNullable(value).orElse("");
        if (nonNullValue.startsWith("/")){
            nonNullValue = nonNullValue.substring(1);
        }
        return nonNullValue;
    }
}
