package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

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
    
    private static final SyncProxyResponsesProcessor INSTANCE = new SyncProxyResponsesProcessor();

    private SyncProxyResponsesProcessor() {
     // The listener thread starts when the class loads, so there is exactly one consumer.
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
        new Thread( ()-> {
            while(true) {
                UDPResponseEntry udpResponseEntry = null;
                try {
                    udpResponseEntry = UDP_RESPONSE_ENTRIES.take();
                    // The session id is taken from the same address, user and supplicant key that
                    // the request side used, so both must build identical keys.
                    UDP_RESPONSES_MAP.put(retrieveSessionIdFor(udpResponseEntry.getUdpRequestEntry()), udpResponseEntry);
                } catch (IllegalArgumentException exc) {
                    LOGGER.warn("Error processing UDP Response from Proxy: it will be queued again to process it later.",
                      exc);
                    // Responses that arrive before their session exists are retried every half
                    // second, for as long as no session is found.
                    onNoSessionIdFoundForResponse(udpResponseEntry);
                } catch (Exception e) {
                    LOGGER.error("Error processing UDP Response from Proxy. Discarding the UDP Request.", e);
                }
            }
        }).start();
    }

    /**
     * Re-queue the UDP Response Entry into the BlockingQueue if it is not null
     * @param udpResponseEntry
     */
    private void onNoSessionIdFoundForResponse(UDPResponseEntry udpResponseEntry) {
        if (null == udpResponseEntry) {
            return;
        }

        try {
            // Queue it with a delay
            Thread.sleep(500);
            UDP_RESPONSE_ENTRIES.add(udpResponseEntry);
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
