/*
 * Result holder for a factor query. Status, message and factor list are fixed at construction, and
 * the constructor chosen decides the rest. The first fills preferredMFA and leaves symbol,
 * referenceId and the cookie null. The second chains to the first with a null preferredMFA and
 * then sets those three.
 */
package com.branonor.radius.api;

import jakarta.ws.rs.core.Cookie;
import org.secureauth.sarestapi.data.PreferredMFA;

import java.util.List;

/**
 * The second factors of a user, or the answer to a push-to-accept symbol request.
 */
public class FactorsResponse {
    private final String status;
    private final String message;
    private final List<FactorInfo> factors;
    private PreferredMFA preferredMFA;
    private String symbol;
    private String referenceId;
    /**
     * Stays null unless the symbol-answer constructor set it.
     */
    private Cookie sessionAffinityCookie;

    public FactorsResponse(String status, String message, String userId, List<FactorInfo> factors, PreferredMFA preferredMFA) {
        this.status = status;
        this.message = message;
        this.factors = factors;
        this.preferredMFA = preferredMFA;
    }

    public FactorsResponse(String status, String message, String userId, List<FactorInfo> factors,
                           String symbol, String referenceId, Cookie sessionAffinityCookie) {
        this(status, message, userId, factors, null);
        this.symbol = symbol;
        this.referenceId = referenceId;
        this.sessionAffinityCookie = sessionAffinityCookie;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<FactorInfo> getFactors() {
        return factors;
    }

    public PreferredMFA getPreferredMFA() {
        return preferredMFA;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public Cookie getSessionAffinityCookie() {
        return sessionAffinityCookie;
    }
}
