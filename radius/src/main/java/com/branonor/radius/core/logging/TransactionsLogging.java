/*
 * Reports each authentication outcome through the injected API access object, passing the user id,
 * one of four fixed status words and the mfa value straight to notifyAuthenticationResult. The
 * class keeps no state beyond that object, so each method is a single forwarding call.
 */
package com.branonor.radius.core.logging;

import com.branonor.radius.api.IAuthAPIAccess;

public class TransactionsLogging {

    /**
     * These strings are sent as the result argument of notifyAuthenticationResult; the receiving
     * side must recognise exactly these values.
     */
    private static final String SUCCESS = "success";
    private static final String ABORTED = "aborted";
    private static final String CANCELLED = "cancelled";
    private static final String WRONG = "wrong";

    private IAuthAPIAccess idpApiAccess;

    public TransactionsLogging(IAuthAPIAccess authAPIAccess) {
        this.idpApiAccess = authAPIAccess;
    }

    public void authenticationSuccess(String userId, String mfa) {
        idpApiAccess.notifyAuthenticationResult(userId, SUCCESS, mfa);
    }

    public void authenticationCancelled(String userId, String mfa) {
        idpApiAccess.notifyAuthenticationResult(userId, CANCELLED, mfa);
    }

    public void authenticationAborted(String userId, String mfa) {
        idpApiAccess.notifyAuthenticationResult(userId, ABORTED, mfa);
    }

    public void authenticationWrong(String userId, String mfa) {
        idpApiAccess.notifyAuthenticationResult(userId, WRONG, mfa);
    }
}
