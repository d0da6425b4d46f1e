/*
 * Maps a factor's type and capability strings, compared case-insensitively, to the matching add
 * calls on the challenge builder. Phone and email factors can add several options, one for each
 * recognised capability, while help desk, pin, yubikey and oath add exactly one. Any other type
 * adds nothing.
 */
package com.branonor.radius.state.factors;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.flow.SecondFactorsChallengeBuilder;

import java.util.List;
import java.util.Optional;

public class DefaultAuthenticationFactor extends AuthenticationFactor {

    public DefaultAuthenticationFactor(FactorInfo factor) {
        super(factor);
    }

    @Override
    public void addToBuilder(SecondFactorsChallengeBuilder challengeBuilder) {
        // Capabilities may be null, and only the email branch tests for that case.
        Optional<List<String>> capabilities = Optional.ofNullable(factor.getCapabilities());
        if ("phone".equalsIgnoreCase(factor.getType())) {
            // Unrecognised phone capabilities are skipped, and a repeated entry such as two "sms"
            // values calls addSms twice.
            for (String phoneCapability : capabilities.get()) {
                if ("call".equalsIgnoreCase(phoneCapability)) {
                    challengeBuilder.addCall(factor);
                } else if ("sms".equalsIgnoreCase(phoneCapability)) {
                    challengeBuilder.addSms(factor);
                } else if ("sms_link".equalsIgnoreCase(phoneCapability)) {
                    challengeBuilder.addSmsLink(factor);
                }
            }
        } else if ("email".equalsIgnoreCase(factor.getType())) {
            // An email factor with no capabilities list still gets a plain email option. With a
            // list, only the email and email_link entries count, so an empty list adds nothing.
            if (capabilities.isEmpty()) {
                challengeBuilder.addEmail(factor);
            } else {
                for (String emailCapability : capabilities.get()) {
                    if ("email".equalsIgnoreCase(emailCapability)) {
                        challengeBuilder.addEmail(factor);
                    } else if ("email_link".equalsIgnoreCase(emailCapability)) {
                        challengeBuilder.addEmailLink(factor);
                    }
                }
            }
        } else if ("help_desk".equalsIgnoreCase(factor.getType())) {
            challengeBuilder.addHelpdesk(factor);
        } else if ("pin".equalsIgnoreCase(factor.getType())) {
            challengeBuilder.addPin(factor);
        } else if ("yubikey".equalsIgnoreCase(factor.getType())) {
            challengeBuilder.addYubikey(factor);
        } else if ("oath".equalsIgnoreCase(factor.getType())) {
            challengeBuilder.addOath(factor);
        }
    }

}
