package com.branonor.radius;

import com.branonor.radius.core.Application;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.IdPEndpointManager;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.ServerConfig;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.secureauth.standin.StandInServer;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * Starts the program as its main method does, on a fresh conf folder, and talks RADIUS to it.
 * Realms and clients are added through the same calls the admin UI makes.
 */
public final class RadiusHarness {
    public static final String SECRET = "testing123";

    public static Path conf;
    public static int udpPort;
    public static int httpPort;
    public static int idpPort;
    public static int ciamPort;
    public static int oidcPort;

    private RadiusHarness() {
    }

    /**
     * @param properties lines added to appliance.radius.properties before the start
     */
    public static void start(String... properties) throws Exception {
        conf = Files.createTempDirectory("radius-conf");
        udpPort = freeUdpPort();
        httpPort = freeTcpPort();
        StringBuilder config = new StringBuilder("radius.authport=" + udpPort + "\n");
        for (String property : properties) {
            config.append(property).append('\n');
        }
        Files.writeString(conf.resolve("appliance.radius.properties"), config);
        System.setProperty("radius.conf.path", conf.toString());
        System.setProperty("radius.directory.folder", conf.toString());
        Application.main(new String[]{"--server.port=" + httpPort});
        ServerConfig.getInstance().getRadiusSetting().setSharedSecret(SECRET);
        ServerConfig.getInstance().persistProperties();
        Application.refreshRadiusServer();
    }

    /**
     * Starts the stand-in IdP, CIAM and OIDC services (stubs/) on free loopback ports.
     */
    public static void startStandIn(String... settings) throws Exception {
        idpPort = freeTcpPort();
        ciamPort = freeTcpPort();
        oidcPort = freeTcpPort();
        List<String> args = new ArrayList<>(List.of("idpPort=" + idpPort, "idpHttpPort=-1", "ciamPort=" + ciamPort, "oidcPort=" + oidcPort));
        args.addAll(List.of(settings));
        StandInServer.main(args.toArray(new String[0]));
    }

    /**
     * Realm secureauth1 of the stand-in IdP.
     */
    public static IdPAPIEndpoint addStandInRealm() throws Exception {
        return addRealm("127.0.0.1:" + idpPort, "secureauth1", "standin-app-id-1", "standin-app-key-1");
    }

    public static IdPAPIEndpoint addRealm(String address, String realm, String appId, String appKey) throws Exception {
        IdPAPIEndpoint endpoint = new IdPAPIEndpoint(new IPV4Hostname(address));
        endpoint.setRealm(realm);
        endpoint.setAppId(appId);
        endpoint.setAppKey(appKey);
        IdPEndpointManager.getInstance().addIdPAPIEndpoint(endpoint);
        ServerConfig.getInstance().persistProperties();
        return endpoint;
    }

    public static RadiusClient addClient(String name, AuthFlow flow, int endpointId) throws Exception {
        RadiusClient client = new RadiusClient("127.0.0.1", flow);
        client.setName(name);
        client.setSharedSecret(SECRET);
        client.setEndpointId(endpointId);
        RadiusClientManager.getInstance().getRadiusClients().add(client);
        ServerConfig.getInstance().persistProperties();
        return client;
    }

    /**
     * Sends a PAP Access-Request; a non-null state answers the challenge that carried it.
     */
    public static RadiusPacket pap(String user, String password, byte[] state) throws Exception {
        AccessRequest request = new AccessRequest(user, password);
        if (state != null) {
            request.addAttribute(new RadiusAttribute(24, state));
        }
        return send(request);
    }

    public static RadiusPacket send(RadiusPacket request) throws Exception {
        org.tinyradius.util.RadiusClient client = new org.tinyradius.util.RadiusClient("127.0.0.1", SECRET);
        client.setSocketTimeout(20000);
        client.setRetryCount(1);
        try {
            return client.communicate(request, udpPort);
        } finally {
            client.close();
        }
    }

    public static byte[] state(RadiusPacket response) {
        RadiusAttribute state = response.getAttribute(24);
        return state == null ? null : state.getAttributeData();
    }

    public static String replyMessage(RadiusPacket response) {
        RadiusAttribute message = response.getAttribute(18);
        return message == null ? "" : message.getAttributeValue();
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
