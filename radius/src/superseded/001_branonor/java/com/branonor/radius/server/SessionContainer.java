/*
 * Holds one user's EAP state: the EAPSession plus GTC and TLV callbacks that the session calls
 * while processing messages. The callbacks record flags that SARadiusServer reads after each
 * message to choose Accept, Reject or Challenge. The GTC callback passes the decoded response to
 * the server's processPeapGTC together with the request and client stored here.
 */
package com.branonor.radius.server;

import com.branonor.eap.misc.GTCHandler;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.misc.TLVHandler;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.util.DetectOSUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccessRequest;

public class SessionContainer{
    /**
     * Logs under the SARadiusServer logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SARadiusServer.class);
    private String userId;
    private AccessRequest accessRequest;
    private InetSocketAddress clientSocketAddress;
    private SARadiusServer radiusServer;
    public EAPSession session;

    public SessionContainer(String userName, String msg, AccessRequest ar, InetSocketAddress client, SARadiusServer server) {
        userId = userName;

        if (msg == null)
            msg =  "Please input the password";

        // Field initializers run before the constructor body, so gtc and tlv are already set when
        // passed here.
        session = new EAPSession(SARadiusServer.CERT_PATH, SARadiusServer.KEY_PATH, false, msg, gtc, tlv, userId, DetectOSUtils.isWindows());

        accessRequest = ar;
        clientSocketAddress = client;
        radiusServer = server;
    }

    public TLVHandler tlv = new TLVHandler() {
        // Set on the first TLV and never reset for the life of this container.
        boolean hasReceivedTLV = false;

        @Override
        public boolean hasReceivedTLV() {
            return hasReceivedTLV;
        }

        @Override
        public RadiusCallbackStatus process(byte[] data, byte id) {
            hasReceivedTLV = true;
            return RadiusCallbackStatus.STATUS_SUCCESS;
        }
    };

    public GTCHandler gtc = new GTCHandler() {
        private boolean checkPassed = false;
        private boolean checkFailed = false;
        @Override
        public RadiusCallbackStatus process(byte[] data, byte id) {
            // Drops the first byte and decodes the rest as UTF-8; an empty array makes copyOfRange
            // throw IllegalArgumentException.
            data = Arrays.copyOfRange(data, 1, data.length);

            LOGGER.info("GTCHandler has been called.");
            String decoded = new String(data, StandardCharsets.UTF_8);

            RadiusCallbackStatus result = radiusServer.processPeapGTC(userId, accessRequest, clientSocketAddress, decoded, session);
            // Both flags are overwritten on each call; any status other than success or failure
            // clears both, so the exchange continues with a Challenge.
            checkPassed = result == RadiusCallbackStatus.STATUS_SUCCESS;
            checkFailed = result == RadiusCallbackStatus.STATUS_FAILURE;
            return result;
        }

        @Override
        public boolean isGTCCheckPassed() {
            return checkPassed;
        }

        @Override
        public boolean isGTCCheckFailure() {
            return checkFailed;
        }
    };
}
