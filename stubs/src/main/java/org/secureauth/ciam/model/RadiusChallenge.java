// Stand-in for the CIAM client library: what the session asks for next (action such as prompt_password, select_method, prompt_otp, wait_push).
package org.secureauth.ciam.model;

import java.util.List;

public class RadiusChallenge {
    private String action;
    private String message;
    private String symbol;
    private List<RadiusAvailableMethod> availableMethods;
    private List<RadiusAvailableIDP> availableIdps;
    private Integer pollTimeoutSeconds;
    private Integer pollIntervalSeconds;

    public String getAction() { return action; }
    public String getMessage() { return message; }
    public String getSymbol() { return symbol; }
    public List<RadiusAvailableMethod> getAvailableMethods() { return availableMethods; }
    public List<RadiusAvailableIDP> getAvailableIdps() { return availableIdps; }
    public Integer getPollTimeoutSeconds() { return pollTimeoutSeconds; }
    public Integer getPollIntervalSeconds() { return pollIntervalSeconds; }
}
