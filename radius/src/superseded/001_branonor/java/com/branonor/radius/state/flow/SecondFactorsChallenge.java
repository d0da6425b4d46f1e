/*
 * Holds the result of a second-factor lookup: the challenge text shown to the user, factors
 * grouped by type in a multi-value map, a list of type names, and the oath factors. The push flows
 * read "push_accept" factors from authTypes and send printChallengeMessage again when returning to
 * factor selection.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class SecondFactorsChallenge {

    private String challengeMessage;
    private MultiValueMap<String, FactorInfo> authTypes;
    private List<String> typesArray;
    private List<FactorInfo> oathFactors;

    public SecondFactorsChallenge(String challengeMessage, MultiValueMap<String, FactorInfo> authTypes, List<String> typesArray, List<FactorInfo> oathFactors) {
        this.challengeMessage = challengeMessage;
        this.authTypes = authTypes;
        this.typesArray = typesArray;
        this.oathFactors = oathFactors;
    }

    public String printChallengeMessage() {
        return challengeMessage;
    }

    public MultiValueMap<String, FactorInfo> authTypes() {
        return authTypes;
    }

    /**
     * A type missing from the map gives a new empty list rather than null.
     */
    public List<FactorInfo> getPushToAcceptBiometricsAuthType(String biometricType) {
        return authTypes.getOrDefault(biometricType, Lists.newArrayList());
    }

    public List<String> typesArray() {
        return typesArray;
    }

    public List<FactorInfo> oathFactors() {
        return oathFactors;
    }

}
