/*
 * Tests PAP logins that end in a passcode by switching the "nas" client's flow per test and
 * checking each reply's type through expect, and its Reply-Message where the test reads it.
 * Multi-step logins pass the earlier reply to expect, and that reply's State carries the session
 * forward. The OATH strategy, mandatory setting and pin.length live in a ServerConfig shared by
 * all tests, so defaults restores them after each test. TOTP codes come from RadiusHarness.totp
 * with a per-device secret, and YubiKey OTPs come from yubikey.
 */
package com.branonor.radius.state.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.ServerConfig;

import java.security.SecureRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

/**
 * PAP logins that end in a passcode (TOTP, PIN+OTP, YubiKey OTP), per client flow, against the IdP stand-in.
 */
class PasscodeFlowsTest {
    /**
     * Secrets passed to RadiusHarness.totp, one for each user device; dave has two, which the
     * device-choice test relies on.
     */
    private static final String ALICE = "YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E";
    private static final String BOB = "HVRXS2R7CVUL34MQJMVVHUA5W2XJ66HF";
    private static final String DAVE_PHONE = "EW32JTXKEAGA552LZJWLIQBUZXYUGNWZ";
    private static final String DAVE_LAPTOP = "A7KXAFCWGZ3QSJIYKADOVUCS5N6OXSW2";

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        // No-Echo here is what passwordThenPasscodeChallengeWithPrompt expects to find in the
        // Prompt attribute.
        RadiusHarness.start("radius.attributes.prompt=No-Echo");
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD, RadiusHarness.addStandInRealm().getId());
    }

    /**
     * Runs after every test because the settings below are shared by all tests on this server.
     */
    @AfterEach
    void defaults() {
        oath("default", "not_required");
        ServerConfig.getInstance().addOrUpdateConfiguration("pin.length", "4");
    }

    private static void flow(AuthFlow flow) throws Exception {
        // Unlike a loop over all clients, this changes only "nas", through the harness.
        RadiusHarness.updateClient("nas", client -> client.setFlow(flow));
    }

    private static void oath(String strategy, String mandatory) {
        // Both settings are written before OATHConfiguration.destroy() is called.
        ServerConfig.getInstance().addOrUpdateConfiguration("radius.oath.strategy", strategy);
        ServerConfig.getInstance().addOrUpdateConfiguration("radius.oath.mandatory", mandatory);
        OATHConfiguration.destroy();
    }

    /** Sends user/password (answering {@code challenge} when given) and checks the answer's type. */
    private static RadiusPacket expect(int type, String user, String password, RadiusPacket challenge) throws Exception {
        // A null challenge sends no State, so a new login starts; otherwise the State of challenge
        // continues that login. A failed assertion shows the user and the Reply-Message.
        RadiusPacket response = RadiusHarness.pap(user, password, challenge == null ? null : RadiusHarness.state(challenge));
        assertEquals(type, response.getPacketType(), user + ": " + RadiusHarness.replyMessage(response));
        return response;
    }

    /** A fresh Yubico OTP of the key: its public id and 32 random modhex characters. */
    private static String yubikey(String keyId) {
        // For a 12-character key id, the result is 44 characters long.
        StringBuilder otp = new StringBuilder(keyId);
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) {
            // nextInt(16) picks one of the 16 characters of the alphabet with equal chance, so
            // each call gives a new random part.
            otp.append("cbdefghijklnrtuv".charAt(random.nextInt(16)));
        }
        return otp.toString();
    }

    @Test
    void flowChoiceKeepsTheClientFlowName() {
        for (AuthFlow flow : AuthFlow.values()) {
            // Every AuthFlow constant must give a flow object whose toString is the constant's
            // name.
            assertEquals(flow.name(), AuthenticationFlowFactory.getInstance().create(flow).toString());
        }
        // PASSWORDTOTP is expected to be served by PasswordAuthFlow.
        assertTrue(AuthenticationFlowFactory.getInstance().create(AuthFlow.PASSWORDTOTP) instanceof PasswordAuthFlow);
    }

    @Test
    void passwordAcceptThenPasscodeOnTheSameSession() throws Exception {
        flow(AuthFlow.PASSWORDTOTP);
        // The inner call runs first: the password is accepted with no State, and then a TOTP sent
        // in that Accept's State is also expected to be accepted.
        expect(ACCESS_ACCEPT, "alice", RadiusHarness.totp(ALICE), expect(ACCESS_ACCEPT, "alice", "Alice-pass1", null));
        expect(ACCESS_ACCEPT, "bob", RadiusHarness.totp(BOB), expect(ACCESS_ACCEPT, "bob", "Bob-pass1", null));
        // A wrong code after an accepted password is rejected.
        expect(ACCESS_REJECT, "bob", "000000", expect(ACCESS_ACCEPT, "bob", "Bob-pass1", null));
    }

    @Test
    void totpOnlyWithEitherMandatorySetting() throws Exception {
        flow(AuthFlow.TOTP);
        for (String mandatory : new String[]{"required", "not_required"}) {
            oath("default", mandatory);
            expect(ACCESS_ACCEPT, "alice", RadiusHarness.totp(ALICE), null);
            expect(ACCESS_ACCEPT, "dave", RadiusHarness.totp(DAVE_LAPTOP), null);
            // A wrong code is rejected outright, while a blank one is answered with a challenge,
            // and a TOTP sent in that challenge's State is accepted.
            expect(ACCESS_REJECT, "bob", "000000", null);
            RadiusPacket challenge = expect(ACCESS_CHALLENGE, "bob", "\0", null);
            assertEquals("Please enter your password", RadiusHarness.replyMessage(challenge));
            expect(ACCESS_ACCEPT, "bob", RadiusHarness.totp(BOB), challenge);
        }
    }

    @Test
    void totpOnlyRejectsAnUnknownUser() throws Exception {
        flow(AuthFlow.TOTP);
        expect(ACCESS_REJECT, "nobody", "123456", null);
    }

    @Test
    void totpAskedByDeviceWhenTheUserHasSeveral() throws Exception {
        flow(AuthFlow.TOTP);
        // With ask_by_otp_device, a user with more than one device gets a device menu even when
        // the first input is a valid code.
        oath("ask_by_otp_device", "not_required");
        RadiusPacket menu = expect(ACCESS_CHALLENGE, "dave", RadiusHarness.totp(DAVE_LAPTOP), null);
        assertTrue(RadiusHarness.replyMessage(menu).contains("2 for AUTHENTICATOR ON DAVE'S LAPTOP"), RadiusHarness.replyMessage(menu));
        // "2" picks the laptop, and the server then asks for its passcode in the same session.
        RadiusPacket asked = expect(ACCESS_CHALLENGE, "dave", "2", menu);
        assertEquals("Enter the passcode from your authenticator app", RadiusHarness.replyMessage(asked));
        expect(ACCESS_ACCEPT, "dave", RadiusHarness.totp(DAVE_LAPTOP), asked);
        // a single device needs no choice
        expect(ACCESS_ACCEPT, "alice", RadiusHarness.totp(ALICE), null);
        // the code must come from the chosen device
        RadiusPacket phone = expect(ACCESS_CHALLENGE, "dave", "1", expect(ACCESS_CHALLENGE, "dave", "123456", null));
        expect(ACCESS_REJECT, "dave", RadiusHarness.totp(DAVE_LAPTOP), phone);
    }

    @Test
    void passcodeSlashPasswordInOneInput() throws Exception {
        flow(AuthFlow.TOTPPASSWORD);
        // One input holds the code, a slash, and the password.
        expect(ACCESS_ACCEPT, "alice", RadiusHarness.totp(ALICE) + "/Alice-pass1", null);
        expect(ACCESS_ACCEPT, "bob", RadiusHarness.totp(BOB) + "/Bob-pass1", null);
        RadiusPacket noSlash = expect(ACCESS_REJECT, "alice", RadiusHarness.totp(ALICE), null);
        assertTrue(RadiusHarness.replyMessage(noSlash).endsWith("Invalid format, enter passcode/password"), RadiusHarness.replyMessage(noSlash));
        // A valid code with another user's password, and below a wrong code with the right
        // password, are both rejected.
        expect(ACCESS_REJECT, "bob", RadiusHarness.totp(BOB) + "/Alice-pass1", null);
        expect(ACCESS_REJECT, "bob", "000000/Bob-pass1", null);
    }

    @Test
    void passcodeThenPasswordChallenge() throws Exception {
        flow(AuthFlow.TOTP_PASSWORD);
        for (String[] user : new String[][]{{"alice", ALICE, "Alice-pass1"}, {"bob", BOB, "Bob-pass1"}}) {
            // A valid code first is answered with a password challenge, and the password sent in
            // that challenge's State completes the login.
            RadiusPacket challenge = expect(ACCESS_CHALLENGE, user[0], RadiusHarness.totp(user[1]), null);
            assertEquals("Please enter your password", RadiusHarness.replyMessage(challenge));
            expect(ACCESS_ACCEPT, user[0], user[2], challenge);
        }
        // A wrong password after a valid code is rejected.
        expect(ACCESS_REJECT, "bob", "wrong", expect(ACCESS_CHALLENGE, "bob", RadiusHarness.totp(BOB), null));
    }

    @Test
    void passwordThenPasscodeChallengeWithPrompt() throws Exception {
        flow(AuthFlow.PASSWORD_TOTP);
        for (String[] user : new String[][]{{"alice", ALICE, "Alice-pass1"}, {"bob", BOB, "Bob-pass1"}}) {
            RadiusPacket challenge = expect(ACCESS_CHALLENGE, user[0], user[2], null);
            assertEquals("Enter the passcode from your authenticator app", RadiusHarness.replyMessage(challenge));
            // Attribute 76 is the RADIUS Prompt attribute; the last byte of its integer value
            // being 0 means No-Echo, as set at start.
            assertEquals(0, challenge.getAttribute(76).getAttributeData()[3]);
            RadiusPacket accept = expect(ACCESS_ACCEPT, user[0], RadiusHarness.totp(user[1]), challenge);
            // The Accept carries no Prompt attribute.
            assertNull(accept.getAttribute(76));
        }
        // Bob's password sent for alice fails at the first step.
        expect(ACCESS_REJECT, "alice", "Bob-pass1", null);
    }

    @Test
    void pinFollowedByPasscode() throws Exception {
        flow(AuthFlow.PINTOTP);
        // The input is the PIN followed by the code: with pin.length 4, "1234" is the PIN and the
        // rest is the TOTP.
        expect(ACCESS_ACCEPT, "alice", "1234" + RadiusHarness.totp(ALICE), null);
        expect(ACCESS_ACCEPT, "bob", "5678" + RadiusHarness.totp(BOB), null);
        // Alice's PIN with bob's code is rejected.
        expect(ACCESS_REJECT, "bob", "1234" + RadiusHarness.totp(BOB), null);
        // pin.length decides where the PIN ends
        ServerConfig.getInstance().addOrUpdateConfiguration("pin.length", "6");
        // With a length of 6, the PIN is read as "1234" plus the first two digits of the code, so
        // the same input now fails; defaults puts 4 back.
        expect(ACCESS_REJECT, "alice", "1234" + RadiusHarness.totp(ALICE), null);
    }

    @Test
    void pinWithoutPasscodeIsAskedAgainOnlyWhenThePasscodeIsMandatory() throws Exception {
        flow(AuthFlow.PINTOTP);
        oath("default", "required");
        // With the passcode mandatory, a PIN alone is answered with a challenge; without it, the
        // same input is rejected.
        assertEquals("Please enter your password", RadiusHarness.replyMessage(expect(ACCESS_CHALLENGE, "alice", "1234", null)));
        oath("default", "not_required");
        expect(ACCESS_REJECT, "alice", "1234", null);
    }

    @Test
    void yubicoOtpOnly() throws Exception {
        flow(AuthFlow.YUBICOOTP_ONLY);
        String bobOtp = yubikey("kjgnltdijllg");
        // Key ids belong to users: bob's key for bob and dave's key for dave are accepted, while
        // dave's key for bob is rejected.
        expect(ACCESS_ACCEPT, "bob", bobOtp, null);
        expect(ACCESS_ACCEPT, "dave", yubikey("tuebntccijgd"), null);
        expect(ACCESS_REJECT, "bob", yubikey("tuebntccijgd"), null);
        // Sending the same OTP a second time is rejected.
        expect(ACCESS_REJECT, "bob", bobOtp, null);
    }

    @Test
    void passwordThenYubicoOtp() throws Exception {
        flow(AuthFlow.PASSWORD_YUBICOOTP);
        for (String[] user : new String[][]{{"bob", "Bob-pass1", "kjgnltdijllg"}, {"dave", "Dave-pass1", "tuebntccijgd"}}) {
            // The password is answered with a challenge that carries a State, and the OTP is sent
            // in that State.
            RadiusPacket challenge = expect(ACCESS_CHALLENGE, user[0], user[1], null);
            assertEquals("Touch your YubiKey", RadiusHarness.replyMessage(challenge));
            assertNotNull(RadiusHarness.state(challenge));
            expect(ACCESS_ACCEPT, user[0], yubikey(user[2]), challenge);
        }
        // Bob's key after dave's password is rejected.
        expect(ACCESS_REJECT, "dave", yubikey("kjgnltdijllg"), expect(ACCESS_CHALLENGE, "dave", "Dave-pass1", null));
    }
}
