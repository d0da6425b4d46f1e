/*
 * Builds the challenge for choosing a TOTP device: the first factor is named in the prompt, and up
 * to four more are listed as numbered alternatives, followed by the return option.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTOTPState extends SelectFactorBaseState {
    private static final Logger logger = LoggerFactory.getLogger(SelectTOTPState.class);

    @Override
    public String getChallengeMessage(List<FactorInfo> factors) {
        StringBuffer cMsg = new StringBuffer();
        cMsg.append(SUB_OPT_TOTP).append(" on - ").append(factors.get(0).getValue()).append("\n-OR-  choose: ");
        // Starting at index 1 keeps the numbers aligned with list positions. With three factors,
        // the alternatives read "2 for ..." and "3 for ...".
        for (int i = 1; i < Math.min(factors.size(), 5); i++) {
            cMsg.append(" \n" + (i + 1) + " for " + factors.get(i).getValue() + ". ");
        }
        cMsg.append(" \n" + SUB_OPT_RETURN);
        logger.trace("Challenging for TOTP factor selection");
        return cMsg.toString();
    }
}
