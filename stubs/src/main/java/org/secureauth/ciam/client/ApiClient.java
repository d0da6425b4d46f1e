// Stand-in for the CIAM client library: where the CIAM API listens (scheme://host:port/basePath) and the HttpClient used.
package org.secureauth.ciam.client;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.function.Consumer;

public class ApiClient {
    private HttpClient.Builder builder = HttpClient.newBuilder();
    private HttpClient client;
    private String scheme = "https";
    private String host = "localhost";
    private int port = -1;
    private String basePath = "";
    private Duration readTimeout;
    private Duration connectTimeout;
    private Consumer<HttpRequest.Builder> requestInterceptor;

    public ApiClient() { }

    public synchronized void setHttpClientBuilder(HttpClient.Builder builder) {
        this.builder = builder;
        this.client = null;
    }

    public void setScheme(String scheme) { this.scheme = scheme; }
    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setBasePath(String basePath) { this.basePath = basePath == null ? "" : basePath; }
    public void setReadTimeout(Duration readTimeout) { this.readTimeout = readTimeout; }

    /** Takes effect on the next request (the HttpClient is rebuilt). */
    public synchronized void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
        this.client = null;
    }

    /** Called on every request before it is sent (e.g. to add an Authorization header). */
    public void setRequestInterceptor(Consumer<HttpRequest.Builder> requestInterceptor) { this.requestInterceptor = requestInterceptor; }

    public Duration getReadTimeout() { return readTimeout; }
    public Consumer<HttpRequest.Builder> getRequestInterceptor() { return requestInterceptor; }

    /** scheme://host[:port]basePath, without a trailing slash. */
    public String getBaseUri() {
        String path = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        return scheme + "://" + host + (port > 0 ? ":" + port : "") + path;
    }

    public synchronized HttpClient getHttpClient() {
        if (client == null) {
            if (connectTimeout != null) builder.connectTimeout(connectTimeout);
            client = builder.build();
        }
        return client;
    }
}
