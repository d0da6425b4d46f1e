package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

/**
 * The SelectFactorBaseState it is responsible to select the device
 * based on the challenge sent and uses inheritance.
 *
 */
public abstract class SelectFactorBaseState extends RadiusState {

    private final static Logger logger = LoggerFactory.getLogger( SelectFactorBaseState.class );

    @Override
    public void toNextState( RadiusSession session, Object ctx ) throws Exception {

        final String type = session.getSelectedFactorType();
        final MultiValueMap<String, FactorInfo> typeMap = session.getAuthTypes();
        // A missing map and a missing type are both handled as no factors.
        final List<FactorInfo> factors = typeMap != null ? typeMap.get(type) : null;

        if(factors == null) {

            String msg = "No " + type + " option found for user " + session.getUser();
            logger.info(msg);
            session.getRadiusResponseHandler().sendRejectRadiusResponse(msg,session);
            session.notifyAuthenticationCancelled();

        } else if(factors.size() == 1){
            // The only device is the one to use, whatever auto.submit.if.single.available says.
            session.setLast2FAValue(factors.get(0).getValue());
            session.setPreferredMFA(null);
            SelectTypeState.processTypeFactor((UDPRadiusProcessor) ctx, session);
        } else {

            // We have multiple devices / we can't select one automatically
            if( session.isPreferredMFAEnabled() || ( session.getUseLast2FA() && session.getLast2FAValue() != null) ) {
                // The factor to use is already known from the session, so it is not set again.
                SelectTypeState.processTypeFactor((UDPRadiusProcessor) ctx, session);
            }else {

                // The challenge is sent before the step is set to OTP, so the reply is read as a
                // passcode or menu number.
                session.getRadiusResponseHandler().sendChallengeRadiusResponse( getChallengeMessage(factors), session );
                session.setAuthStep( RadiusSession.AuthStep.OTP );
            }
        }
    }

    /**
     * Generates the challenge message to obtain the factor to be used in the next steps.
     * The description of each option depends on the type of device.
     * @param factors the factors
     * @return the device message generated.
     */
    public abstract String getChallengeMessage( List<FactorInfo> factors );
}
