/*
 * Builds the Push-To-Accept device menu for SelectFactorBaseState: a device header, one numbered
 * line per device value and a final return option.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SelectP2AState it is responsible to select the P2A device based
 * on the challenge sent and uses inheritance.
 *
 */
public class SelectP2AState extends SelectFactorBaseState {

    private static final Logger logger = LoggerFactory.getLogger( SelectP2AState.class );

    /**
     * Caps the menu at five devices; with seven devices only options 1 to 5 are printed.
     */
    private static final int MAX_DEVICE = 5;

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {

        // For devices "Phone" and "Tablet", the result is the header, " \n1 for Phone. ", " \n2
        // for Tablet. " and then the return option.
        StringBuilder cMsg = new StringBuilder(SUB_OPT_DEVICE).append(": ");

        for( int i = 0; i < Math.min( factors.size(), MAX_DEVICE ); i++ ) {
            cMsg.append(" \n")
                    .append(i+1)
                    .append(" for ")
                    .append(factors.get(i).getValue())
                    .append(". ");
        }

        cMsg.append(" \n").append(SUB_OPT_RETURN);
        logger.trace("Challenging for P2A factor selection");

        return cMsg.toString();
    }

}
