package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as its main method does, on a fresh conf folder.
 */
class ApplicationStartTest {

    @Test
    void startsWithListenerAndAdminUi() throws Exception {
        Path conf = Files.createTempDirectory("radius-conf");
        int udpPort = freeUdpPort();
        int httpPort = freeTcpPort();
        Files.writeString(conf.resolve("appliance.radius.properties"), "radius.authport=" + udpPort + "\n");
        System.setProperty("radius.conf.path", conf.toString());

        Application.main(new String[]{"--server.port=" + httpPort});

        assertTrue(ServerConfig.getInstance().isRunning());
        assertEquals(udpPort, ServerConfig.getInstance().getServerSocket().getLocalPort());
        assertTrue(new File(conf.toFile(), "uiTextsBundle.properties").exists());
        assertTrue(Files.readString(conf.resolve("appliance.radius.properties")).contains("serverConfigKey"));
        HttpResponse<Void> alive = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/alive")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(200, alive.statusCode());
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int freeTcpPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
