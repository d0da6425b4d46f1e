/*
 * Builds the voice-call device menu for SelectFactorBaseState, listing at most five phone numbers
 * with all but their last four characters hidden.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The SelectCallState it is responsible to select the voice phone device based on the challenge sent and uses inheritance.
 * 
 */

public class SelectCallState extends SelectFactorBaseState {

    private static final Logger logger = LoggerFactory.getLogger( SelectCallState.class );

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SUB_OPT_PHONE + ": ");
        for (int i = 0; i < Math.min(factors.size(),5); i++) {
            String number = factors.get(i).getValue().trim();
            // A trimmed value "5551234" appears as "1 for ***1234."; numbering starts at 1 to
            // match OtpState, which subtracts 1 from the reply.
            stringBuilder.append(" \n" + (i + 1) + " for ***"+number.substring(number.length()-4)+". ");
        }
        stringBuilder.append(" \n" + SUB_OPT_RETURN);
        logger.trace("Challenging for voice phone factor selection");
        return stringBuilder.toString();
    }

}
