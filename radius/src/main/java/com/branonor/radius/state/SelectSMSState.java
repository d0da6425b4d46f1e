/*
 * Builds the challenge that asks a user to pick one of their SMS phone factors: at most five
 * numbered choices after the phone prompt, then the option to return.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectSMSState extends SelectFactorBaseState {
    private static final Logger logger = LoggerFactory.getLogger(SelectSMSState.class);

    @Override
    public String getChallengeMessage(List<FactorInfo> factors) {
        StringBuilder cMsg = new StringBuilder();
        cMsg.append(SUB_OPT_PHONE + ": ");
        // Choices are numbered from 1, and each shows only the last four characters of the trimmed
        // value, so " 5551234567" becomes "1 for ***4567".
        for (int i = 0; i < Math.min(factors.size(), 5); i++) {
            String number = factors.get(i).getValue().trim();
            cMsg.append(" \n" + (i + 1) + " for ***" + number.substring(number.length() - 4) + ". ");
        }
        cMsg.append(" \n" + SUB_OPT_RETURN);
        logger.trace("Challenging for SMS factor selection");
        return cMsg.toString();
    }
}
