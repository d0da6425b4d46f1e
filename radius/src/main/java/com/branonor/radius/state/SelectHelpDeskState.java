/*
 * Builds the help desk menu for SelectFactorBaseState, listing up to five factors by their id
 * rather than their value, followed by the return option.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The SelectHelpDeskState it is responsible to select the HelpDesk device based on the challenge sent and uses inheritance.
 * 
 */

public class SelectHelpDeskState extends SelectFactorBaseState {

    private static final Logger logger = LoggerFactory.getLogger( SelectEmailState.class );

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SUB_OPT_HELP_DESK + ": ");
        // Menu entry n stands for factor n-1 of the list, which OtpState recovers by subtracting 1
        // from the reply.
        for (int i = 0; i < Math.min(factors.size(),5); i++) {
            final String id = factors.get(i).getId();
            stringBuilder.append(" \n" + (i + 1) + " for " + id + ". ");
        }
        stringBuilder.append(" \n" + SUB_OPT_RETURN);
        logger.trace("Challenging for Help Desk factor selection");

        return stringBuilder.toString();
    }

}
