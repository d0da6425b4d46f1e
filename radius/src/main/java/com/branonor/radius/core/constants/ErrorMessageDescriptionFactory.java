/*
 * Supplies the fixed error texts for a server missing its shared secret or realms and for
 * simultaneous duplicate session requests for one user.
 */
package com.branonor.radius.core.constants;

public class ErrorMessageDescriptionFactory {

    public static String createSharedSecretOrRealmAreNotDefinedErrorMessage() {
        return "RADIUS server is not configured. Check that shared secret and realms are defined.";
    }

    public static String createMoreThanOneRequestDetectedForTheSameUser() {
        return "Multiple requests to create a session for the same user arrived simultaneously. "
                + "Duplicate requests were rejected; check for network issues.";
    }
}
