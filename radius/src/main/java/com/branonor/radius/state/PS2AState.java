/*
 * Starts a Push-To-Accept round. It picks the device id for the selected factor type and asks the
 * IdP for a symbol. It stores the returned reference id and session affinity cookie for
 * PS2APostState, sets the step to PS2A_POST and challenges the user with the symbol. A missing
 * device or an IdPAPIException ends in FAILED, which rejects the request.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This state it is responsible for requesting the Push-To-Accept symbol
 * from the IdP and challenging the user with it.
 *
 */
public class PS2AState extends RadiusState {

    private static final Logger logger = LoggerFactory.getLogger( PS2AState.class );

    @Override
    public void toNextState( RadiusSession session, Object ctx ) throws Exception {
        //We send the symbol to user
        try {
            String factorId = getFactorIdFromSession(session);
            // getFactorIdFromSession returns "" when no device matches, and that is the only
            // not-found signal checked here.
            if (factorId.equals("")) {
                logger.info("PS2A failed for user: " + session.getUser() + ". We couldn't find a device with PS2A Enabled.");
                RadiusSession.AuthStep.FAILED.toNextState(session, ctx);
                return;
            }
            FactorsResponse factorsResponse = session.getApiAccess().getSymbolPushToAccept(
                    session.getUser(),
                    factorId,
                    session.getIp()
            );
            session.setReferenceId(factorsResponse.getReferenceId());
            session.setSessionAffinityCookie(factorsResponse.getSessionAffinityCookie());

            // The user's reply to the symbol challenge below is handled by the PS2A_POST step.
            session.setAuthStep(RadiusSession.AuthStep.PS2A_POST);
            session.getRadiusResponseHandler().sendChallengeRadiusResponse(SYMBOL_CHALLENGE + ": " + factorsResponse.getSymbol() + "\n" + SYMBOL_CHALLENGE_OPTION, session);
        } catch (IdPAPIException e) {
            logger.info("PS2A failed for user: " + session.getUser() + ". " + e.getMessage());
            RadiusSession.AuthStep.FAILED.toNextState(session, ctx);
        }
    }

    /**
     * Uses the device whose value equals the remembered last factor value when one is set,
     * otherwise the first device of the type; with devices [Phone, Tablet], a remembered "Tablet"
     * gives Tablet's id and a blank value gives Phone's.
     */
    private String getFactorIdFromSession(RadiusSession session){
        String last2FA = session.getLast2FAValue();
        Stream<FactorInfo> optFactorStream = session
                .getAuthTypes().get(session.getSelectedFactorType())
                .stream();

        if(!StringUtils.isBlank(last2FA)){
            optFactorStream = optFactorStream.filter(device -> device.getValue().equals(last2FA));
        }

        Optional<FactorInfo> optFactor = optFactorStream.findFirst();

        return optFactor.map(FactorInfo::getId).orElse("");
    }
}
