package com.branonor.radius.state.flow;

import static com.branonor.radius.RadiusHarness.pap;
import static com.branonor.radius.RadiusHarness.replyMessage;
import static com.branonor.radius.RadiusHarness.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AcceptStandardAttribute;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.CIAMEndpoint;
import com.branonor.radius.core.CIAMEndpointManager;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusClientManager;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.flow.ciam.CiamChallengeContext;
import com.branonor.radius.state.flow.ciam.CiamChallengeStrategy;
import com.branonor.radius.state.flow.ciam.CiamChallengeStrategyFactory;
import com.branonor.radius.state.flow.ciam.OtpChallenge;
import com.branonor.radius.state.flow.ciam.PasswordChallenge;
import com.branonor.radius.state.flow.ciam.PushChallenge;
import com.branonor.radius.state.flow.ciam.SelectIdpChallenge;
import com.branonor.radius.state.flow.ciam.SelectMethodChallenge;
import com.branonor.radius.state.flow.ciam.SymbolChallenge;
import com.branonor.radius.state.flow.ciam.TotpChallenge;
import com.branonor.radius.state.flow.ciam.UnsupportedChallenge;
import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.tinyradius.packet.RadiusPacket;

/** CIAM logins through the stand-in CIAM RADIUS API (stubs/users.json). */
class CiamFlowTest {
    /**
     * Keeps cookies and follows redirects, so admin form posts run in one session.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Set once in start; tests read its id and change its secret.
     */
    private static CIAMEndpoint endpoint;

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        endpoint = new CIAMEndpoint("127.0.0.1");
        endpoint.setPort(RadiusHarness.ciamPort);
        endpoint.setClientId("radius-standin");
        endpoint.setClientSecret("radius-standin-secret");
        // The endpoint is registered with the manager before addClient is given its id.
        CIAMEndpointManager.getInstance().addCiamEndpoint(endpoint);
        RadiusHarness.addClient("ciam", AuthFlow.CIAM, endpoint.getId());
        RadiusHarness.updateClient("ciam", client -> {
            // Each mapping pairs a RADIUS attribute name with a field name, checked on the accept
            // below: Filter-Id gets the session's own value and Callback-Id gets the user's email.
            client.getAcceptStandardAttributes().add(attribute("Filter-Id", "Filter-Id")); // from radiusAttributes
            client.getAcceptStandardAttributes().add(attribute("Callback-Id", "email")); // from the CIAM user
        });
    }

    @Test
    void otpChosenFromMenuAcceptsWithCiamAttributes() throws Exception {
        // A null state starts a new session, and the first reply is the method menu.
        RadiusPacket menu = pap("alice", "Alice-pass1", null);
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, menu.getPacketType());
        assertTrue(replyMessage(menu).contains("3. email_otp: alice@example.test\n4. totp"), replyMessage(menu));
        RadiusPacket code = pap("alice", "3", state(menu));
        assertEquals("Enter the code sent to alice@example.test", replyMessage(code));
        RadiusPacket accept = pap("alice", RadiusHarness.lastOtp("alice"), state(code));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
        assertEquals("vpn-staff", accept.getAttribute("Filter-Id").getAttributeValue());
        assertEquals("alice@example.test", accept.getAttribute("Callback-Id").getAttributeValue());
    }

    @Test
    void totpAfterPasswordChallengeAcceptsAndWrongCodeRejects() throws Exception {
        RadiusPacket password = pap("bob", "\0", null); // an empty password, as a NAS sends it
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, password.getPacketType());
        // After the password prompt, the real password goes in under the prompt's State, and the
        // reply asks for the device code.
        RadiusPacket totp = pap("bob", "Bob-pass1", state(password));
        assertEquals("Enter the code from Authenticator on Bob's tablet", replyMessage(totp));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, pap("bob", RadiusHarness.totp("HVRXS2R7CVUL34MQJMVVHUA5W2XJ66HF"), state(totp)).getPacketType());

        // A new session sends the password at once, so the TOTP prompt comes first. "000000" is
        // not the device's current code and must reject with the message checked below.
        totp = pap("bob", "Bob-pass1", null);
        RadiusPacket reject = pap("bob", "000000", state(totp));
        assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
        assertTrue(replyMessage(reject).contains("Invalid TOTP code"), replyMessage(reject));
    }

    @Test
    void pushIsPolledUntilApproved() throws Exception {
        // Logs in and picks choice 5, the push method, in one line.
        RadiusPacket push = pap("alice", "5", state(pap("alice", "Alice-pass1", null)));
        assertEquals("Approve the request sent to Alice's iPhone, then press Enter", replyMessage(push));
        RadiusPacket again = pap("alice", "ok", state(push));
        assertEquals(replyMessage(push), replyMessage(again)); // still pending: the same challenge
        RadiusHarness.answerPending("alice", "accept");
        assertEquals(RadiusPacket.ACCESS_ACCEPT, pap("alice", "ok", state(again)).getPacketType());

        push = pap("alice", "5", state(pap("alice", "Alice-pass1", null)));
        // A denied push turns the next submit into a reject.
        RadiusHarness.answerPending("alice", "deny");
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("alice", "ok", state(push)).getPacketType());
    }

    @Test
    void identityProviderThenSymbol() throws Exception {
        RadiusPacket idps = pap("erin", "Erin-pass1", null);
        assertEquals("Select your identity provider:\n1. Corporate directory\n2. Partner SSO", replyMessage(idps));
        // Choice 2 picks the second identity provider, whose method menu includes a symbol entry.
        RadiusPacket methods = pap("erin", "2", state(idps));
        assertTrue(replyMessage(methods).contains("2. symbol: Erin's Pixel"), replyMessage(methods));
        RadiusPacket symbol = pap("erin", "2", state(methods));
        assertTrue(replyMessage(symbol).matches("Approve the request on Erin's Pixel by choosing this symbol: \\d\\d"), replyMessage(symbol));
        RadiusHarness.answerPending("erin", "accept?symbol=" + replyMessage(symbol).substring(replyMessage(symbol).length() - 2));
        RadiusPacket accept = pap("erin", "ok", state(symbol));
        assertEquals(RadiusPacket.ACCESS_ACCEPT, accept.getPacketType());
        assertEquals("vpn-users", accept.getAttribute("Filter-Id").getAttributeValue());
    }

    @Test
    void longMethodMenuIsPaged() throws Exception {
        RadiusPacket first = pap("dave", "Dave-pass1", null);
        String page1 = replyMessage(first);
        // Page 1 lists methods 1 to 6 and ends with the paginator's suffix. "n" moves to the next
        // page, and "p" returns a page identical to the first.
        assertTrue(page1.startsWith("Select an authentication method:\n1. ") && page1.contains("\n6. ")
                && !page1.contains("\n7. ") && page1.endsWith(ChallengePaginator.MORE_SUFFIX), page1);
        RadiusPacket second = pap("dave", "n", state(first));
        assertTrue(replyMessage(second).contains("\n7. email_otp: dave.dunn@home.example.test\n"), replyMessage(second));
        RadiusPacket back = pap("dave", "p", state(second));
        assertEquals(page1, replyMessage(back));
        RadiusPacket code = pap("dave", "7", state(back)); // numbers count across pages
        assertEquals("Enter the code sent to dave.dunn@home.example.test", replyMessage(code));
        // no paging on a code challenge: "n" is submitted as the code
        assertEquals(RadiusPacket.ACCESS_REJECT, pap("dave", "n", state(code)).getPacketType());
    }

    @Test
    void rejectsWrongPasswordExpiredPasswordAndInvalidChoice() throws Exception {
        RadiusPacket wrong = pap("alice", "wrong", null);
        assertEquals(RadiusPacket.ACCESS_REJECT, wrong.getPacketType());
        assertTrue(replyMessage(wrong).contains("Invalid credentials"), replyMessage(wrong));
        // An expired password gets a message in its reply rather than a menu.
        assertTrue(replyMessage(pap("carol", "Carol-old1", null)).contains("Password expired"));
        // 9 is past the end of the menu, so the login rejects with "Invalid 2FA selection".
        RadiusPacket invalid = pap("alice", "9", state(pap("alice", "Alice-pass1", null)));
        assertEquals(RadiusPacket.ACCESS_REJECT, invalid.getPacketType());
        assertTrue(replyMessage(invalid).contains("Invalid 2FA selection"), replyMessage(invalid));
    }

    @Test
    void tokenFromClientCredentialsIsNeeded() throws Exception {
        // With a wrong secret the token request fails, and its 401 status shows up in the reject
        // text.
        endpoint.setClientSecret("not-the-secret");
        try {
            RadiusPacket reject = pap("bob", "Bob-pass1", null);
            assertEquals(RadiusPacket.ACCESS_REJECT, reject.getPacketType());
            assertTrue(replyMessage(reject).contains("401"), replyMessage(reject));
        } finally {
            endpoint.setClientSecret("radius-standin-secret");
        }
    }

    @Test
    void strategyIsChosenByAction() throws Exception {
        Map<String, Class<?>> expected = Map.ofEntries(Map.entry("prompt_password", PasswordChallenge.class),
                Map.entry("password", PasswordChallenge.class), Map.entry("prompt_totp", TotpChallenge.class),
                Map.entry("totp", TotpChallenge.class), Map.entry("prompt_otp", OtpChallenge.class),
                Map.entry("email_otp", OtpChallenge.class), Map.entry("sms_otp", OtpChallenge.class),
                Map.entry("voice_otp", OtpChallenge.class), Map.entry("prompt_push", PushChallenge.class),
                Map.entry("push", PushChallenge.class), Map.entry("wait_push", PushChallenge.class),
                Map.entry("wait_symbol", SymbolChallenge.class), Map.entry("symbol", SymbolChallenge.class),
                Map.entry("select_method", SelectMethodChallenge.class), Map.entry("select_idp", SelectIdpChallenge.class),
                Map.entry("passkey", UnsupportedChallenge.class));
        // The five-argument constructor is not public, so reflection is used to build a bare
        // session with a null client.
        Constructor<RadiusSession> created = RadiusSession.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, RadiusClient.class);
        created.setAccessible(true);
        RadiusSession session = created.newInstance("s", "u", "127.0.0.1", "k", null);
        for (Map.Entry<String, Class<?>> e : expected.entrySet()) {
            // Gson accepts the unquoted keys and single quotes here, giving a response whose
            // challenge holds only the action.
            session.setRadiusSessionResponse(new Gson().fromJson("{challenge:{action:'" + e.getKey() + "'}}", RadiusSessionResponse.class));
            // The factory picks a strategy from the action in the context built from the session.
            CiamChallengeStrategy strategy = CiamChallengeStrategyFactory.getInstance().create(CiamChallengeContext.from(session, null));
            assertInstanceOf(e.getValue(), strategy, e.getKey());
        }
        // passkey still gets a strategy from create, but its submit throws IllegalStateException.
        session.setRadiusSessionResponse(new Gson().fromJson("{challenge:{action:'passkey'}}", RadiusSessionResponse.class));
        assertThrows(IllegalStateException.class, () -> CiamChallengeStrategyFactory.getInstance()
                .create(CiamChallengeContext.from(session, null)).submit());
    }

    @Test
    void adminRefusesCiamFlowWithRealmAndCiamEndpointWithOtherFlow() throws Exception {
        int realm = RadiusHarness.addStandInRealm().getId();
        int clients = RadiusClientManager.getInstance().getRadiusClients().size();
        // A realm id with the CIAM flow and a CIAM endpoint id with the password flow are both
        // refused with page messages.
        assertTrue(saveClient(AuthFlow.CIAM, realm).contains("CIAM Flow only works with CIAM endpoints"));
        assertTrue(saveClient(AuthFlow.PASSWORD, endpoint.getId()).contains("CIAM Endpoints only work with CIAM workflow"));
        // An unchanged client count shows that neither refused form saved a client.
        assertEquals(clients, RadiusClientManager.getInstance().getRadiusClients().size());
    }

    /**
     * Posts the admin form as urlencoded fields, where only the flow and endpoint id vary, and
     * returns the page body.
     */
    private static String saveClient(AuthFlow flow, int endpointId) throws Exception {
        String form = "name=other&ip=127.0.0.2&flow=" + flow.name() + "&endpointId=" + endpointId;
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RadiusHarness.httpPort + "/saveClient"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Builds a mapping from a RADIUS attribute name to the field whose value fills it on accept.
     */
    private static AcceptStandardAttribute attribute(String radius, String field) {
        AcceptStandardAttribute attribute = new AcceptStandardAttribute();
        attribute.setRadiusAttributeName(radius);
        attribute.setIdpFieldName(field);
        return attribute;
    }
}
