package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as its main method does, on a fresh conf folder.
 */
class ApplicationStartTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.start();
    }

    @Test
    void startsWithListenerAndAdminUi() throws Exception {
        assertTrue(ServerConfig.getInstance().isRunning());
        assertEquals(RadiusHarness.udpPort, ServerConfig.getInstance().getServerSocket().getLocalPort());
        assertTrue(Files.exists(RadiusHarness.conf.resolve("uiTextsBundle.properties")));
        assertTrue(Files.readString(RadiusHarness.conf.resolve("appliance.radius.properties")).contains("serverConfigKey"));
        HttpResponse<Void> alive = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/alive")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(200, alive.statusCode());
    }

    @Test
    void stoppingTheServerReleasesItsPortAndRestartingEndsNoThreadWithAnException() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        for (int i = 0; i < 50; i++) {
            RadiusLibFacade.stopRadiusServer();
            // A socket closed under a blocked receive is released once that receive returns.
            long end = System.currentTimeMillis() + 2000;
            while (!canBind(RadiusHarness.udpPort)) {
                assertTrue(System.currentTimeMillis() < end, "port still bound after the server stopped");
                Thread.sleep(20);
            }
            Application.refreshRadiusServer();
        }
        assertEquals(List.of(), uncaught);
    }

    private static boolean canBind(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }
}
