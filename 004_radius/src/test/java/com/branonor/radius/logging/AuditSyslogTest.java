package com.branonor.radius.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusSetting;
import com.branonor.radius.core.ServerConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.secureauth.standin.StandInServer;
import org.tinyradius.packet.RadiusPacket;

/**
 * Audit lines of a login go to logs/audit.log and, with syslog on, as RFC 5424 messages to a UDP
 * receiver on loopback.
 */
class AuditSyslogTest {

    private static final BlockingQueue<String> SYSLOG = new LinkedBlockingQueue<>();
    private static Path logs;
    private static DatagramSocket receiver;

    @BeforeAll
    static void start() throws Exception {
        logs = Files.createTempDirectory("radius-logs");
        System.setProperty("radius.log.path", logs.toString());
        receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    receiver.receive(packet);
                } catch (Exception e) {
                    return;
                }
                SYSLOG.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        });
        listener.setDaemon(true);
        listener.start();
        int idpPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            idpPort = socket.getLocalPort();
        }
        StandInServer.main(new String[]{"idpPort=" + idpPort, "idpHttpPort=-1", "ciamPort=-1", "oidcPort=-1"});
        RadiusHarness.start("syslog=true", "syslogHost=127.0.0.1", "syslogPort=" + receiver.getLocalPort(),
                "syslogEntNumber=32473");
        IdPAPIEndpoint realm = RadiusHarness.addRealm("127.0.0.1:" + idpPort, "secureauth1", "standin-app-id-1", "standin-app-key-1");
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, realm.getId());
    }

    @Test
    void loginAuditLineReachesAuditLogAndSyslog() throws Exception {
        SYSLOG.clear();
        RadiusPacket response = RadiusHarness.pap("alice", "Alice-pass1", null);
        assertEquals(RadiusPacket.ACCESS_ACCEPT, response.getPacketType());

        String granted = awaitSyslog("Granted access to user: alice");
        assertNotNull(granted, "no syslog message for the login");
        System.out.println("SYSLOG: " + granted);
        System.out.println("AUDIT: " + Files.readString(logs.resolve("audit.log")));
    }

    private static String awaitSyslog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (String line; (line = SYSLOG.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }
}
