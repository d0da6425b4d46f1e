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

/**
 * Synchronized ProxyResponse processor
 *
 */
public class SyncProxyResponsesProcessor implements ProxyResponsesProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncProxyResponsesProcessor.class);

    private static final BlockingQueue<UDPResponseEntry> UDP_RESPONSE_ENTRIES = new LinkedBlockingQueue<>();
    /**
     * Concurrent map accessed by multiple threads: the one that processes the {@link #UDP_RESPONSE_ENTRIES}
     * and the ones waiting for a UDPResponse of their {@link RadiusSession} and then removing it.
     *
     * Notice: keys are session ids found through {@link SessionManager#lookupSessionMapping(String, String, String)}
     */
    private static final ConcurrentHashMap<String, UDPResponseEntry> UDP_RESPONSES_MAP =
	    new ConcurrentHashMap<String, UDPResponseEntry>();
    /** Responses queued again once because no session was found for them. */
    private static final Set<UDPResponseEntry> REQUEUED_ENTRIES = ConcurrentHashMap.newKeySet();
    
    private static final SyncProxyResponsesProcessor INSTANCE = new SyncProxyResponsesProcessor();

    private SyncProxyResponsesProcessor() {
     // The listener thread starts when the class loads, so there is exactly one consumer; it is a
     // daemon thread, so it does not keep the application from shutting down.
     run();
    }


    public static SyncProxyResponsesProcessor getInstance() {
        return INSTANCE;
    }
    
    @Override
    public void add(DatagramPacket reply, InetSocketAddress inetSocketAddress,
    	    UDPRequestEntry udpRequestEntry) {

        UDP_RESPONSE_ENTRIES.add(UDPResponseEntry.createUDPResponseEntry(reply, inetSocketAddress, udpRequestEntry));
    }

    @Override
    public boolean notFoundResponseFor(RadiusSession session) {
        // Keyed by session id, so a second response for the same session before removal overwrites
        // the first.
        return !UDP_RESPONSES_MAP.containsKey(session.getId());
    }

    @Override
    public void onProxyResponseReceived(RadiusSession session) throws Exception {
        String id = session.getId();
        if (!UDP_RESPONSES_MAP.containsKey(id)) {
            String message = "No Response found for sessionId = [" + id + "]";
            LOGGER.debug(message);
            throw new IllegalArgumentException(message);
        }

        // The response is removed as it is handed over, so each stored response is delivered only
        // once.
        session.onProxyResponseReceived(UDP_RESPONSES_MAP.remove(id));
    }

    /**
     * Listener of {@link #UDP_RESPONSE_ENTRIES}:
     * a single thread takes the responses in queue order and maps them to their session id
     */
    private void run() {
        Thread consumer = new Thread( ()-> {
            while(true) {
                UDPResponseEntry udpResponseEntry = null;
                try {
                    udpResponseEntry = UDP_RESPONSE_ENTRIES.take();
                    // The session id is taken from the same address, user and supplicant key that
                    // the request side used, so both must build identical keys.
                    UDP_RESPONSES_MAP.put(retrieveSessionIdFor(udpResponseEntry.getUdpRequestEntry()), udpResponseEntry);
                    REQUEUED_ENTRIES.remove(udpResponseEntry);
                } catch (IllegalArgumentException exc) {
                    LOGGER.warn("Error processing UDP Response from Proxy: it will be queued again to process it later.",
                      exc);
                    // A response that arrives before its session exists is retried once, half a
                    // second later; if its session is still not found it is discarded.
                    onNoSessionIdFoundForResponse(udpResponseEntry);
                } catch (Exception e) {
                    LOGGER.error("Error processing UDP Response from Proxy. Discarding the UDP Request.", e);
                }
            }
        });
        consumer.setDaemon(true);
        consumer.start();
    }

    /**
     * Re-queue the UDP Response Entry into the BlockingQueue if it is not null and was not re-queued before
     * @param udpResponseEntry
     */
    private void onNoSessionIdFoundForResponse(UDPResponseEntry udpResponseEntry) {
        if (null == udpResponseEntry) {
            return;
        }
        if (!REQUEUED_ENTRIES.add(udpResponseEntry)) {
            REQUEUED_ENTRIES.remove(udpResponseEntry);
            LOGGER.error("No session found for the UDP Response from Proxy. Discarding it.");
            return;
        }

        try {
            // Queue it with a delay, without holding up the other responses
            CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> UDP_RESPONSE_ENTRIES.add(udpResponseEntry));
        } catch (Exception e) {
            LOGGER.error("Unknown error. Discarding the UDP Request.", e);
        }
    }
    
	private String retrieveSessionIdFor(UDPRequestEntry udpRequestEntry) {
		RadiusLibFacade.AttributesContainer attributesContainer = udpRequestEntry.getAttributesContainer();
		RadiusSession radiusSession = SessionManager.lookupSessionMapping(resolveClientAddress(udpRequestEntry),
			attributesContainer.getUserName(), SupplicantKey.of(attributesContainer.getRadiusPacket()));
		if (null == radiusSession) {
			throw new IllegalArgumentException("Unable to retrieve the session id from the specified UDPRequest.");
		}
		return radiusSession.getId();
	}

	private String resolveClientAddress(UDPRequestEntry udpRequestEntry) {
		String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();
		String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
		// Throws a NullPointerException if no client is configured, and that lands in the generic
		// handler, which discards the response.
		return RadiusClientManager.getInstance().getClient(nasIP, sourceIP).resolveClientAddress(nasIP, sourceIP);
	}
}
