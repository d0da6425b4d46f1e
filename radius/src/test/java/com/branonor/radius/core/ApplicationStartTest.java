/*
 * Checks start-up the way the main method does it. After the harness starts, the listener runs on
 * the harness UDP port, the conf folder holds the UI text bundle and a properties file with
 * serverConfigKey, and the admin /alive page answers 200. One test stops and restarts the listener
 * many times, checking that the port frees up and that no thread dies with an exception. Another
 * runs the application in a child JVM on an unreadable port setting and checks that it fails
 * without rewriting that file.
 */
package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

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
        // Replacing the default handler collects exceptions from any thread that dies during the
        // loop, and the list must be empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Each of the 50 rounds stops the listener, polls every 20 ms for up to 2 s until the port
        // can be bound, then restarts the server.
        for (int i = 0; i < 50; i++) {
            RadiusLibFacade.stopRadiusServer();
            // A socket closed under a blocked receive is released once that receive returns.
            long end = System.currentTimeMillis() + 2000;
            while (!canBind(RadiusHarness.udpPort)) {
                assertTrue(System.currentTimeMillis() < end, "port still bound after the server stopped");
                Thread.sleep(20);
            }
            // The restart comes only once the port is free, so a failure here points at the
            // restart itself and not at a port still held.
            Application.refreshRadiusServer();
        }
        assertEquals(List.of(), uncaught);
    }

    @Test
    void aStartOnASettingItCannotReadFailsAndLeavesTheFileAsItWas() throws Exception {
        Path other = Files.createTempDirectory("radius-conf-bad");
        // "x" is not a port number, so the setting cannot be read.
        Files.writeString(other.resolve("appliance.radius.properties"), "proxyServerPort=x\n");
        // A separate JVM on the same class path is used because the start is expected to end its
        // process with a non-zero status. Both the conf and directory paths point at the temporary
        // folder.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dradius.conf.path=" + other, "-Dradius.directory.folder=" + other, "com.branonor.radius.core.Application", "--server.port=0")
                .directory(other.toFile()).redirectErrorStream(true).redirectOutput(other.resolve("child.log").toFile()).start();
        try {
            // waitFor returns false if the child is still running after 120 s.
            assertTrue(child.waitFor(120, TimeUnit.SECONDS));
            assertNotEquals(0, child.exitValue());
            assertEquals("proxyServerPort=x\n", Files.readString(other.resolve("appliance.radius.properties")));
        } finally {
            // Ends the child even if an assertion failed first.
            child.destroy();
        }
    }

    /**
     * Opens and at once closes a socket on the port. A SocketException means something still holds
     * it.
     */
    private static boolean canBind(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }
}
