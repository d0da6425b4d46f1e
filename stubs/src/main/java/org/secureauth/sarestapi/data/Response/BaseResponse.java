// Stand-in for the IdP REST client library: the common part of every IdP reply.
package org.secureauth.sarestapi.data.Response;

import com.google.gson.Gson;

public class BaseResponse {
    private String status;
    private String message;
    private String user_id;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public String getUser_id() { return user_id; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + new Gson().toJson(this);
    }
}
