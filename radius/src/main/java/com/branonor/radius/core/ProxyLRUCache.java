/*
 * Process-wide LRU map from a proxy socket address to a processor that owns one UDP socket and a
 * receive thread. Each request is recorded under its RADIUS identifier byte before sending, and a
 * reply is matched back by the same byte and handed to the processor's listener. At most 50
 * processors are kept; evicting one closes its socket, and a processor that keeps failing removes
 * itself.
 */
package com.branonor.radius.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.RadiusPacket;

/**
 * An LRU cache of proxy socket processors
 */
public class ProxyLRUCache
        extends LinkedHashMap<InetSocketAddress, ProxyLRUCache.DatagramSocketProcessor> {

    private final static long serialVersionUID = 1L;
    private final int capacity;

    private final static ProxyLRUCache INSTANCE = new ProxyLRUCache(50);

    // Constructor: Set capacity and set access order (true for access order)
    private ProxyLRUCache(int capacity) {
        // Access order true makes each get refresh an entry, so the eldest entry is the least
        // recently used one.
        super(capacity + 1, 1f, true);
        this.capacity = capacity;
    }

    public final static ProxyLRUCache getInstance() {
        return INSTANCE;
    }

    public static class DatagramSocketProcessor {

        /**
         * Per-socket budget of errors; after it is spent the receive thread ends, the socket is
         * closed and the processor leaves the cache.
         */
        private int retriesLeft = 5;
        private final static Logger logger = LoggerFactory
                .getLogger(DatagramSocketProcessor.class);

        private DatagramSocket socket;
        private volatile boolean active = true;
        private ConcurrentHashMap<Byte, UDPRequestEntry> requestMap = new ConcurrentHashMap<>();
        private ProxyResponseListener proxyResponseListener;

        public DatagramSocketProcessor(InetSocketAddress inetSocketAddress,
                final ProxyResponseListener proxyResponseListener)
                throws SocketException {
            // The no-argument constructor binds an ephemeral local port; the address passed in
            // serves only as the cache key on the error path and as the address given to notify.
            socket = new DatagramSocket();
            this.proxyResponseListener = proxyResponseListener;
            logger.debug("Listening proxy UDP socket...");

            (new Thread(() -> {
                while (active) {
                    byte[] replyBytes = new byte[RadiusPacket.MAX_PACKET_LENGTH];
                    DatagramPacket reply = new DatagramPacket(replyBytes, replyBytes.length);
                    try {
                        socket.receive(reply);
                        // The RADIUS packet identifier (second byte) links the reply to its request
                        this.proxyResponseListener.notify(reply, inetSocketAddress,
                                requestMap.get(reply.getData()[1]));
                    }
                    catch (Throwable e) {
                        // Errors after cleanup (closing the socket makes receive throw) are
                        // dropped silently, and the loop ends because active is false.
                        if (active) {
                            logger.error("Radius proxy error", e);
                            // With a budget of 5, errors one to five count it down to 0, and the
                            // sixth error stops the processor.
                            if (retriesLeft == 0) {
                                logger.error("Radius proxy stopped after retry attempts");
                                // A new processor and socket are made for the next request.
                                INSTANCE.remove(inetSocketAddress, this);
                                cleanup();
                                break;
                            }
                            --retriesLeft;
                        }
                    }
                }

            })).start();
        }

        public void cleanup() {
            // Clearing active before closing the socket lets the receive thread treat the
            // resulting exception as shutdown rather than as an error.
            active = false;
            socket.close();
        }

        public void send(DatagramPacket packet) throws IOException {
            this.socket.send(packet);
        }

        public void keepRequestEntry(UDPRequestEntry entry) {
            // The identifier is one byte, so at most 256 requests are tracked; a request that
            // reuses an identifier replaces the older entry, and a reply with an unknown
            // identifier reaches the listener with a null entry.
            byte id = entry.getPacketIn().getData()[1];
            requestMap.put(id, entry);
        }

        public ProxyResponseListener getProxyResponseListener() {
            return this.proxyResponseListener;
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<InetSocketAddress, DatagramSocketProcessor> eldest) {
        // Runs after each insertion: the 51st address evicts the least recently used processor and
        // closes its socket first.
        boolean shouldRemove = size() > capacity;
        if (shouldRemove) {
            eldest.getValue().cleanup();
        }
        return shouldRemove;
    }

}
