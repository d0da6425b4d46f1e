// Stand-in for the CIAM client library: its checked error; getCode() is the HTTP status (0 when no reply).
package org.secureauth.ciam.client;

public class ApiException extends Exception {
    private final int code;

    public ApiException(String message) {
        this(0, message);
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() { return code; }
}
