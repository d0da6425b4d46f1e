// Stand-in for the IdP REST client library: state of a push / link request (status "found", message PENDING|ACCEPTED|...).
package org.secureauth.sarestapi.data;

public class PushAcceptStatus {
    private String status;
    private String message;

    public PushAcceptStatus() { }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() {
        return "PushAcceptStatus{status=" + status + ", message=" + message + "}";
    }
}
