/*
 * Builds the email device menu for SelectFactorBaseState, listing at most five addresses with most
 * of their characters masked.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The SelectEmailState it is responsible to select the email device based on the challenge sent and uses inheritance.
 * 
 */

public class SelectEmailState extends SelectFactorBaseState {

    private static final Logger logger = LoggerFactory.getLogger( SelectEmailState.class );

    @Override
    public String getChallengeMessage( List<FactorInfo> factors ) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SUB_OPT_EMAIL + ": ");

        for (int i = 0; i < Math.min(factors.size(),5); i++) {
            String email = factors.get(i).getValue();
            if (email.indexOf("*") == -1) {
                int at  = email.indexOf('@');
                int dot = email.lastIndexOf('.');
                stringBuilder.append(" \n" + (i + 1) + " for " + email.charAt(0) +
                        "*" + email.charAt(at-1) +
                        "@" + email.charAt(at+1) +
                        "*" + email.substring(dot-1) + ".");
            } else {
                stringBuilder.append(" \n" + (i + 1) + " for " + email + ". ");
            }
        }
        stringBuilder.append(" \n" + SUB_OPT_RETURN);

        logger.trace("Challenging for Email factor selection");

        return stringBuilder.toString();
    }

}
