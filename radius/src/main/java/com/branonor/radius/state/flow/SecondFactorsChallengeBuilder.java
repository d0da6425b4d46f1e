/*
 * Collects a user's second factors one at a time, grouping them by type name, then renders the
 * numbered selection menu and wraps it with those groupings in a SecondFactorsChallenge. Each add
 * method files the factor under a fixed type key and, for the first factor of that type, records a
 * menu entry whose description is a RadiusState option. OATH factors are kept apart and described
 * by the injected strategy. build reads all collected state, so every add call must come before
 * it.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.Maps;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.LowKeyMultiValueMap;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.factors.strategy.FactorTypePositionCounter;
import com.branonor.radius.state.factors.strategy.OATHFactorAsOptionDescriptionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorUngrouped;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class SecondFactorsChallengeBuilder {
    private MultiValueMap<String, FactorInfo> authTypes;
    private Map<String, String> descriptionsByName;
    private List<String> typesArray;
    private List<FactorInfo> oathFactors;
    private static final Logger LOGGER = LoggerFactory.getLogger(SecondFactorsChallengeBuilder.class);

    private final OATHFactorAsOptionDescriptionStrategy oathTypeAsOptionStrategy;
    private final AuthenticationFlow authenticationFlow;

    /**
     * Label passed to the OATH strategy when it describes the OATH factors.
     */
    private final String TYPE = "Type: ";

    public SecondFactorsChallengeBuilder(OATHFactorAsOptionDescriptionStrategy factorTypeAsOptionStrategy, AuthenticationFlow authenticationFlow) {
        authTypes = new LowKeyMultiValueMap<>();
        descriptionsByName = Maps.newHashMap();
        typesArray = new ArrayList<>();
        this.oathFactors = new ArrayList<>();
        this.oathTypeAsOptionStrategy = factorTypeAsOptionStrategy;
        this.authenticationFlow = authenticationFlow;
    }


    public SecondFactorsChallengeBuilder addCall(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "call", RadiusState.OPTION_PHONE);

        return this;
    }

    public SecondFactorsChallengeBuilder addHelpdesk(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "help_desk", RadiusState.OPTION_HELP_DESK);

        return this;
    }

    public SecondFactorsChallengeBuilder addSms(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "sms", RadiusState.OPTION_SMS);

        return this;
    }

    public SecondFactorsChallengeBuilder addEmail(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "email", RadiusState.OPTION_EMAIL);

        return this;
    }
    public SecondFactorsChallengeBuilder addEmailLink(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "email_link", RadiusState.OPTION_EMAIL_LINK);

        return this;
    }

    public SecondFactorsChallengeBuilder addSmsLink(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "sms_link", RadiusState.OPTION_SMS_LINK);

        return this;
    }


    public SecondFactorsChallengeBuilder addPushAccept(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "push_accept", RadiusState.OPTION_P2A);

        return this;
    }

    public SecondFactorsChallengeBuilder addPush(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "push", RadiusState.OPTION_PC);

        return this;
    }

    public SecondFactorsChallengeBuilder addPin(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "pin", RadiusState.OPTION_PIN);

        return this;
    }

    public SecondFactorsChallengeBuilder addYubikey(FactorInfo factorInfo) {
        addFactorIfApply(factorInfo, "yubikey", RadiusState.OPTION_YUBICO_OTP);

        return this;
    }

    public SecondFactorsChallengeBuilder addBiometricFingerprint(FactorInfo factor) {
        addFactorIfApply(factor, "fingerprint", RadiusState.OPTION_BIOMETRIC_FINGERPRINT);

        return this;
    }

    public SecondFactorsChallengeBuilder addBiometricFace(FactorInfo factor) {
        addFactorIfApply(factor, "face", RadiusState.OPTION_BIOMETRIC_FACE);

        return this;
    }

    public SecondFactorsChallengeBuilder addPushSymbol(FactorInfo factor) {
        addFactorIfApply(factor, "push_accept_symbol", RadiusState.OPTION_PUSH_SYMBOL);

        return this;
    }
    /**
     * OATH factors get no typesArray entry or description here; they are grouped under oath and
     * kept in their own list for build to hand to the strategy.
     */
    public SecondFactorsChallengeBuilder addOath(FactorInfo factorInfo) {
        authTypes.add("oath", factorInfo);
        oathFactors.add(factorInfo);

        return this;
    }

    public SecondFactorsChallenge build() {
        // Numbering starts at 1 and one counter runs through the OATH part and then the other
        // types, so option numbers continue in sequence. OATH descriptions come first, then one
        // description per other type in the order its first factor was added; names without a
        // description are skipped.
        FactorTypePositionCounter counter = new FactorTypePositionCounter(1);
        OATHFactorUngrouped ungrouped = new OATHFactorUngrouped(authenticationFlow);
        String challengeMessage = oathTypeAsOptionStrategy.addDescriptionTo2FSelectionChallengeMessage(oathFactors, counter, TYPE, authenticationFlow);
        challengeMessage = typesArray.stream()
                .map(descriptionsByName::get)
                .filter(Objects::nonNull)
                .reduce(challengeMessage, (message, description) -> message + ungrouped.addDescriptionToChallengeMessage(counter, description));

        // Runs only after the message is built, so whatever it changes in typesArray or the OATH
        // list affects the lists handed to the challenge but not the rendered text.
        oathTypeAsOptionStrategy.addFirstOATHAsTypeIfApply(typesArray, oathFactors);

        // buildPages splits the message only when it is longer than the challenge length limit.
        return new SecondFactorsChallenge(
                ChallengePaginator.buildPages(challengeMessage),
                authTypes,
                typesArray,
                oathFactors
        );
    }


    /**
     * The size check runs after the add, so only the first factor of a type makes a menu option.
     * With two sms factors, the first gives size 1 and adds sms to typesArray; the second gives
     * size 2 and is only stored, leaving both under sms in authTypes.
     */
    private void addFactorIfApply(FactorInfo factorInfo, String name, String description) {
        authTypes.add(name, factorInfo);
        // only the first factor of each type adds a menu option
        if (authTypes.get(name).size() < 2) {
            descriptionsByName.put(name, description);
            typesArray.add(name);
        }
    }
}
