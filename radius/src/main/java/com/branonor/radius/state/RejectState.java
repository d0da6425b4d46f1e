/*
 * Sends an Access-Reject whose reply message is the argument's text, except that for EAP requests
 * a validation exception's message replaces it.
 */
package com.branonor.radius.state;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This state it is responsible of dealing with requests rejected
 * by some reason while validating the IDP.
 *
 */
public class RejectState extends RadiusState {

    private static final Logger LOGGER = LoggerFactory.getLogger(RejectState.class);

    public RejectState(){
    }

    @Override
    public void toNextState( RadiusSession session, Object argument ) throws Exception {
        // The argument must be non-null, since its toString is the default reply message.
        String replyMessage = argument.toString();
        if (session.isEapRequestType()) {
            // If validate() passes, the original message is kept; only a RuntimeException's
            // message replaces it.
            try {
                session.validate();
            } catch (RuntimeException exc) {
                replyMessage = exc.getMessage();
            }
        }
        LOGGER.debug("Access-Request validation failed : " + replyMessage);
        session.getRadiusResponseHandler().sendRejectRadiusResponse(replyMessage, session);

    }
}
