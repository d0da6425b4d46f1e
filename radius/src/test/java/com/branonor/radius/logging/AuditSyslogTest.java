/*
 * Starts a loopback UDP receiver whose datagrams a daemon thread turns into strings and puts into
 * a shared queue, then starts the server with syslog pointed at that receiver and the log folder
 * set to a temp directory. Tests run PAP logins through RadiusHarness and look for their audit
 * lines both in the queue, through awaitSyslog, and in audit.log. The log path property and the
 * receiver port have to be set before the harness starts the server, because both are handed to it
 * at start. The second test switches syslog off and on through the persisted settings and a server
 * refresh.
 */
package com.branonor.radius.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSetting;
import com.branonor.radius.core.ServerConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

/**
 * Audit lines of a login go to logs/audit.log and, with syslog on, as RFC 5424 messages to a UDP
 * receiver on loopback.
 */
class AuditSyslogTest {

    /**
     * Filled only by the listener thread and drained by awaitSyslog, one string per received
     * datagram.
     */
    private static final BlockingQueue<String> SYSLOG = new LinkedBlockingQueue<>();
    private static Path logs;
    private static DatagramSocket receiver;

    @BeforeAll
    static void start() throws Exception {
        // A fresh folder per run, so audit.log holds only lines from this class's logins.
        logs = Files.createTempDirectory("radius-logs");
        System.setProperty("radius.log.path", logs.toString());
        // Port 0 takes any free port on loopback; its number becomes the syslogPort setting below.
        receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            // One buffer serves every receive, so each datagram is turned into a String before the
            // next receive; a datagram longer than 8192 bytes is cut to the buffer length.
            byte[] buffer = new byte[8192];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    receiver.receive(packet);
                } catch (Exception e) {
                    // Any receive failure, such as the socket being closed, ends the thread rather
                    // than looping on the error.
                    return;
                }
                SYSLOG.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        });
        // A daemon thread keeps the JVM from waiting for this endless loop when the tests end.
        listener.setDaemon(true);
        listener.start();
        RadiusHarness.startStandIn();
        // The enterprise number 53035 is what the structured-data id "mdc@53035" in the syslog
        // check below must carry.
        RadiusHarness.start("syslog=true", "syslogHost=127.0.0.1", "syslogPort=" + receiver.getLocalPort(),
                "syslogEntNumber=53035");
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
    }

    @Test
    void loginAuditLinesReachAuditLogAndSyslog() throws Exception {
        // Drops messages left by setup or by another test, so the searches below see only this
        // test's logins.
        SYSLOG.clear();
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
        assertEquals(RadiusPacket.ACCESS_REJECT, RadiusHarness.pap("alice", "wrong", null).getPacketType());

        // awaitSyslog removes every message it passes over, so Granted is looked for before
        // Denied, the order in which the two logins were sent.
        String granted = awaitSyslog("Granted access to user: alice");
        assertNotNull(granted, "no syslog message for the login");
        // The pattern requires a priority in angle brackets, version 1, two tokens for timestamp
        // and host, the app name RadiusServer, then the mdc structured data with a transactionId.
        assertTrue(granted.matches("<\\d+>1 \\S+ \\S+ RadiusServer .*\\[mdc@53035 transactionId=.*"), granted);
        assertNotNull(awaitSyslog("Denied access request by user: alice"));
        String audit = Files.readString(logs.resolve("audit.log"));
        // (?s) lets .* run across lines, and the bracketed 36 hex digits and hyphens match a
        // transaction id in UUID text form.
        assertTrue(audit.matches("(?s).* \\[[-0-9a-f]{36}\\] com\\.branonor\\.radius\\.AuditLog - Start authentication session .*"), audit);
        assertTrue(audit.matches("(?s).* \\[[-0-9a-f]{36}\\] com\\.branonor\\.radius\\.AuditLog - Granted access to user: alice.*"), audit);
        assertTrue(audit.contains("Denied access request by user: alice"), audit);
    }

    @Test
    void syslogOffRemovesTheAppenderAndOnIsAppliedAgainAtRestart() throws Exception {
        // The same settings object is changed twice, and each change is written out and applied by
        // a server refresh before the next login.
        RadiusSetting setting = ServerConfig.getInstance().getRadiusSetting();
        setting.setSyslog(false);
        ServerConfig.getInstance().persistProperties();
        Application.refreshRadiusServer();
        SYSLOG.clear();
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
        // With syslog off, nothing matching arrives, so this call waits out its full five seconds
        // before returning null.
        assertNull(awaitSyslog("Granted access"));
        // Shows that persistProperties wrote the setting into the conf file, which is what a
        // restart reads.
        assertTrue(Files.readString(RadiusHarness.conf.resolve("appliance.radius.properties")).contains("syslog=false"));

        setting.setSyslog(true);
        ServerConfig.getInstance().persistProperties();
        Application.refreshRadiusServer();
        assertEquals(RadiusPacket.ACCESS_ACCEPT, RadiusHarness.pap("alice", "Alice-pass1", null).getPacketType());
        assertNotNull(awaitSyslog("Granted access"));
    }

    private static String awaitSyslog(String text) throws InterruptedException {
        // One deadline for the whole search: five seconds from the call, however many unrelated
        // messages are skipped.
        long end = System.currentTimeMillis() + 5000;
        // Each poll waits only for the time left, and once that is zero or negative poll returns
        // at once, so an empty queue at the deadline gives null and ends the loop.
        for (String line; (line = SYSLOG.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }
}
