package com.branonor.radius;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * EAP test material (src/test/resources/eap/make-certs.sh) and runs of Debian's eapol_test against
 * the program started by {@link RadiusHarness}.
 */
public final class Eapol {
    /** Folder of the certificates made by {@link #makeCerts}. */
    public static Path certs;

    private Eapol() {
    }

    /** Makes the test CA, server and client certificates, CRL and OCSP index; client AIA names the OCSP port. */
    public static Path makeCerts(int ocspPort) throws Exception {
        certs = Files.createTempDirectory("eap-certs");
        Process p = new ProcessBuilder("bash", resource("make-certs.sh"), certs.toString(), String.valueOf(ocspPort))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("make-certs.sh failed: " + out);
        }
        return certs;
    }

    /** Uploads server.p12 with its password in the certificate form of the configuration page; returns the page shown next. */
    public static String uploadServerCert() throws Exception {
        String boundary = "eapol" + System.nanoTime();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pfxPassword\"\r\n\r\npeap-test\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"server.p12\"\r\n"
                + "Content-Type: application/x-pkcs12\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/peapConfig"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(head),
                        HttpRequest.BodyPublishers.ofFile(certs.resolve("server.p12")), HttpRequest.BodyPublishers.ofByteArray(tail)))
                .build();
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** PEAPv0 with inner GTC; without a password the GTC prompts are answered in turn with {@code answers}. */
    public static String peap(String user, String password, String... answers) throws Exception {
        return run("eap=PEAP\nidentity=\"" + user + "\"\nphase1=\"peapver=0\"\nphase2=\"auth=GTC\"\n"
                + (password == null ? "" : "password=\"" + password + "\"\n"), answers);
    }

    /** EAP-TLS with the client certificate {@code <name>.pem} made by make-certs.sh. */
    public static String tls(String name) throws Exception {
        return run("eap=TLS\nidentity=\"" + name + "\"\nclient_cert=\"" + certs.resolve(name + ".pem")
                + "\"\nprivate_key=\"" + certs.resolve(name + ".key") + "\"\n");
    }

    /** Runs eapol_test with the network block; returns the GTC prompts answered, then what it printed (last line SUCCESS or FAILURE). */
    public static String run(String network, String... answers) throws Exception {
        Path dir = Files.createTempDirectory("eapol");
        Files.writeString(dir.resolve("eapol.conf"), (answers.length > 0 ? "ctrl_interface=" + dir + "\n" : "")
                + "network={\nkey_mgmt=IEEE8021X\nca_cert=\"" + certs.resolve("ca.pem") + "\"\n" + network + "}\n");
        List<String> cmd = new ArrayList<>(List.of("eapol_test", "-c", dir.resolve("eapol.conf").toString(), "-a", "127.0.0.1",
                "-p", String.valueOf(RadiusHarness.udpPort), "-s", RadiusHarness.SECRET, "-t", "40"));
        Process answering = null;
        if (answers.length > 0) {
            cmd.add("-W");
            List<String> py = new ArrayList<>(List.of("python3", resource("gtc-answers.py"), dir.resolve("test").toString()));
            py.addAll(List.of(answers));
            answering = new ProcessBuilder(py).redirectErrorStream(true).redirectOutput(dir.resolve("answers.log").toFile()).start();
        }
        Process eapol = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("eapol.log").toFile()).start();
        if (!eapol.waitFor(60, TimeUnit.SECONDS)) {
            eapol.destroyForcibly();
        }
        if (answering == null) {
            return Files.readString(dir.resolve("eapol.log"));
        }
        answering.destroy();
        return Files.readString(dir.resolve("answers.log")) + Files.readString(dir.resolve("eapol.log"));
    }

    public static boolean succeeded(String eapolOutput) {
        return eapolOutput.strip().endsWith("\nSUCCESS");
    }

    private static String resource(String name) throws Exception {
        return Path.of(Eapol.class.getResource("/eap/" + name).toURI()).toString();
    }
}
