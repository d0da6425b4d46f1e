/*
 * Holds a rendered factor-selection challenge split into pages, with a cursor over them, together
 * with the factors grouped by type, the list of type names and the OATH factors it was built from.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class SecondFactorsChallenge {
    private List<String> pages;
    /**
     * The cursor starts on the first page, so printChallengeMessage needs at least one page.
     */
    private int currentPage = 0;
    private MultiValueMap<String, FactorInfo> authTypes;
    private List<String> typesArray;
    private List<FactorInfo> oathFactors;

    public SecondFactorsChallenge(List<String> pages, MultiValueMap<String, FactorInfo> authTypes, List<String> typesArray, List<FactorInfo> oathFactors) {
        this.pages = pages;
        this.authTypes = authTypes;
        this.typesArray = typesArray;
        this.oathFactors = oathFactors;
    }

    public String printChallengeMessage() {
        return pages.get(currentPage);
    }

    public boolean hasMorePages() {
        return currentPage < pages.size() - 1;
    }

    /**
     * Next and previous moves stop at the ends instead of wrapping, so the cursor never moves past
     * either end.
     */
    public void advanceToNextPage() {
        if (hasMorePages()) {
            currentPage++;
        }
    }

    public boolean hasPreviousPage() {
        return currentPage > 0;
    }

    public void goToPreviousPage() {
        if (hasPreviousPage()) {
            currentPage--;
        }
    }

    public MultiValueMap<String, FactorInfo> authTypes() {
        return authTypes;
    }

    /**
     * A type with no factors yields a new empty list rather than null.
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
