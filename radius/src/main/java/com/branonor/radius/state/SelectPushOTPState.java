package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The SelectPushOTPState it is responsible to select the push otp device based
 * on the challenge sent and uses inheritance.
 *
 */
public class SelectPushOTPState extends SelectFactorBaseState {

    private static final Logger logger = LoggerFactory.getLogger(SelectPushOTPState.class);

    @Override
    public String getChallengeMessage(List<FactorInfo> factors) {
        StringBuilder cMsg = new StringBuilder();
        cMsg.append(SUB_OPT_DEVICE + ": ");
        // At most five devices are listed, and values are shown unmasked.
        for (int i = 0; i < Math.min(factors.size(),5); i++) {
            cMsg.append(" \n" + (i+1) + " for " + factors.get(i).getValue() + ". ");
        }
        cMsg.append(" \n" + SUB_OPT_RETURN);
        logger.trace("Challenging for Push OTP factor selection");
        return cMsg.toString();
    }

}
