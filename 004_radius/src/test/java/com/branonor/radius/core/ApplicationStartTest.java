package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as its main method does, on a fresh conf folder.
 */
class ApplicationStartTest {

    @Test
    void startsWithListenerAndAdminUi() throws Exception {
        RadiusHarness.start();

        assertTrue(ServerConfig.getInstance().isRunning());
        assertEquals(RadiusHarness.udpPort, ServerConfig.getInstance().getServerSocket().getLocalPort());
        assertTrue(Files.exists(RadiusHarness.conf.resolve("uiTextsBundle.properties")));
        assertTrue(Files.readString(RadiusHarness.conf.resolve("appliance.radius.properties")).contains("serverConfigKey"));
        HttpResponse<Void> alive = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/alive")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(200, alive.statusCode());
    }
}
