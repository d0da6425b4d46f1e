/*
 * Waits, by polling, for a proxy reply to a session. notify hands each reply to a shared
 * processor, and waitForProxyResponse sleeps until the processor has matched a reply to the
 * session, then has the processor deliver it.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProxyResponseListener implements ProxyResponseListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(SyncProxyResponseListener.class);

    private final Integer checkForProxyResponseEachMilliseconds;
    private final Integer checkForProxyResponseMaxAttempts;
    private final ProxyResponsesProcessor syncProxyResponsesProcessor;

    private final static Integer DEFAULT_MAX_ATTEMPTS = 100;
    /**
     * With the defaults the wait lasts up to 101 sleeps of 3000 ms, roughly five minutes.
     */
    private final static Integer DEFAULT_TIME_BETWEEN_ATTEMPTS_MILLIS = 3000;

    public SyncProxyResponseListener() {
        this(DEFAULT_MAX_ATTEMPTS, DEFAULT_TIME_BETWEEN_ATTEMPTS_MILLIS, SyncProxyResponsesProcessor.getInstance());
    }

    public SyncProxyResponseListener(Integer maxAttempts, Integer timeBetweenAttemptsInMilliseconds, ProxyResponsesProcessor syncProxyResponsesProcessor) {
        this.checkForProxyResponseMaxAttempts = maxAttempts;
        this.checkForProxyResponseEachMilliseconds = timeBetweenAttemptsInMilliseconds;
        this.syncProxyResponsesProcessor = syncProxyResponsesProcessor;
    };

    @Override
    public void notify(DatagramPacket reply,
                       InetSocketAddress inetSocketAddress,
                       UDPRequestEntry udpRequestEntry) {
        // Only queues the reply; matching it to a session happens later on the processor's own
        // thread.
        syncProxyResponsesProcessor.add(reply, inetSocketAddress, udpRequestEntry);
    }

    public void waitForProxyResponse(RadiusSession session) throws Exception {
        int counter = 0;
        LOGGER.info("Waiting for the proxy response for sessionId = [" + session.getId() + "]");
        while (syncProxyResponsesProcessor.notFoundResponseFor(session)) {
            Thread.sleep(this.checkForProxyResponseEachMilliseconds);
            counter++;

            // The counter rises after each sleep, so with 100 attempts the exception comes after
            // the 101st sleep without a reply.
            if (counter > this.checkForProxyResponseMaxAttempts) {
                LOGGER.info("Error waiting for the proxy response for sessionId = [" + session.getId() + "].");
                throw new Exception("Proxy timeout!");
            }
        }
        LOGGER.debug("Proxy response found for sessionId = ["+session.getId()+"]");
        // Must follow the loop, since the processor throws when no reply is stored for the
        // session.
        syncProxyResponsesProcessor.onProxyResponseReceived(session);
    }

}
