// Stand-in for the IdP REST client library: its unchecked error (transport failures, unreadable replies).
package org.secureauth.sarestapi.exception;

public class SARestAPIException extends RuntimeException {
    public SARestAPIException(String message) {
        super(message);
    }

    public SARestAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
