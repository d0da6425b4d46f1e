/*
 * Matches proxy replies to RADIUS sessions on one background thread. add queues each reply; the
 * worker takes it, finds its session by client address and user name through SessionManager, and
 * stores it under the session id. Callers poll notFoundResponseFor and then take the reply with
 * onProxyResponseReceived. A reply whose session is not yet found is queued again once after 500
 * ms, then discarded. All state is static and shared by the single instance.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProxyResponsesProcessor implements ProxyResponsesProcessor {
    private final static Logger LOGGER = LoggerFactory.getLogger(SyncProxyResponsesProcessor.class);

    private final static BlockingQueue<UDPResponseEntry> UDP_RESPONSE_ENTRIES = new LinkedBlockingQueue<>();
    /**
     * Holds at most one reply per session id; a later reply for the same session replaces an
     * earlier one not yet taken.
     */
    private final static ConcurrentHashMap<String, UDPResponseEntry> UDP_RESPONSES_MAP = new ConcurrentHashMap<>();
    /**
     * Replies queued again once because no session was found for them.
     */
    private final static Set<UDPResponseEntry> REQUEUED_ENTRIES = ConcurrentHashMap.newKeySet();

    private final static SyncProxyResponsesProcessor INSTANCE = new SyncProxyResponsesProcessor();

    /**
     * Building the singleton starts the single, never-ending worker thread when the class loads; it
     * is a daemon thread, so it does not keep the application from shutting down.
     */
    private SyncProxyResponsesProcessor() {
        run();
    }

    public static SyncProxyResponsesProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public void add(DatagramPacket reply,
                    InetSocketAddress inetSocketAddress,
                    UDPRequestEntry udpRequestEntry) {
        UDP_RESPONSE_ENTRIES.add(UDPResponseEntry.createUDPResponseEntry(reply, inetSocketAddress, udpRequestEntry));
    }

    @Override
    public boolean notFoundResponseFor(RadiusSession session) {
        return !UDP_RESPONSES_MAP.containsKey(session.getId());
    }

    @Override
    public void onProxyResponseReceived(RadiusSession session) throws Exception {

        String id = session.getId();

        if (!UDP_RESPONSES_MAP.containsKey(id)) {
            String message = "No Response found for sessionId = [" + id+"]";
            LOGGER.debug(message);
            throw new IllegalArgumentException(message);
        }
        // Removing the reply means a second call for the same session throws.
        session.onProxyResponseReceived(UDP_RESPONSES_MAP.remove(id));
    }

    private void run() {
        Thread worker = new Thread(() -> {
            while(true) {
                UDPResponseEntry udpResponseEntry = null;
                try {
                    // take blocks until a reply is queued.
                    udpResponseEntry = UDP_RESPONSE_ENTRIES.take();
                    // retrieveSessionIdFor throws IllegalArgumentException when no session
                    // matches, which sends the reply to the requeue path below.
                    UDP_RESPONSES_MAP.put(retrieveSessionIdFor(udpResponseEntry.getUdpRequestEntry()), udpResponseEntry);
                    // Clears the requeue mark of a reply matched on its second try.
                    REQUEUED_ENTRIES.remove(udpResponseEntry);
                } catch (IllegalArgumentException exc) {
                    LOGGER.warn("Error processing UDP Response from Proxy: it will be queued again to process it later.", exc);
                    onNoSessionIdFoundForResponse(udpResponseEntry);
                } catch (Exception e) {
                    LOGGER.error("Error processing UDP Response from Proxy. Discarding the UDP Request.", e);
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    private void onNoSessionIdFoundForResponse(UDPResponseEntry udpResponseEntry) {
        // Null when no entry had been taken before the failure.
        if (udpResponseEntry == null ) {
            return;
        }
        // A reply is queued again only once; if its session is still not found it is discarded.
        if (!REQUEUED_ENTRIES.add(udpResponseEntry)) {
            // Removing the mark here keeps the set from holding replies that were discarded.
            REQUEUED_ENTRIES.remove(udpResponseEntry);
            LOGGER.error("No session found for the UDP Response from Proxy. Discarding it.");
            return;
        }
        try {
            // The delay runs off the worker thread, so the other queued replies do not wait.
            CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> UDP_RESPONSE_ENTRIES.add(udpResponseEntry));
        } catch (Exception e) {
            LOGGER.error("Unknown error. Discarding the UDP Request.", e);
        }
    }

    private String retrieveSessionIdFor(UDPRequestEntry udpRequestEntry) {
        RadiusLibFacade.AttributesContainer attributesContainer = udpRequestEntry.getAttributesContainer();

        // The lookup key pairs the resolved client address with the request's user name, matching
        // how SessionManager keys the sessions it stores.
        RadiusSession radiusSession = SessionManager.lookupSessionMapping(
                 resolveClientAddress(udpRequestEntry)
                ,attributesContainer.getUserName()
        );

        if (radiusSession == null) {
            throw new IllegalArgumentException("Unable to retrieve the session id from the specified UDPRequest.");
        }

        return radiusSession.getId();
    }

    private String resolveClientAddress(UDPRequestEntry udpRequestEntry) {
        String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();
        String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
        // The client registered for the NAS and source addresses resolves the address used as the
        // session key.
        return RadiusClientManager.getInstance().getClient(nasIP, sourceIP).resolveClientAddress(nasIP, sourceIP);
    }
}
