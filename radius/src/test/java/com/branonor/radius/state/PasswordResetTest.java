package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
import static org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
import static org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.tinyradius.packet.RadiusPacket;

/**
 * A user whose password the IdP reports expired (password_expired on the factors query) is asked for
 * OLD_PASSWORD/NEW_PASSWORD; the change goes to the IdP and the login goes on with the new password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PasswordResetTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_SEC, RadiusHarness.addStandInRealm().getId());
    }

    private static RadiusPacket expect(int type, String user, String password, RadiusPacket challenge) throws Exception {
        RadiusPacket response = RadiusHarness.pap(user, password, challenge == null ? null : RadiusHarness.state(challenge));
        assertEquals(type, response.getPacketType(), user + ": " + RadiusHarness.replyMessage(response));
        return response;
    }

    @Test
    @Order(2)
    void expiredPasswordIsChangedAndTheLoginGoesOn() throws Exception {
        for (String[] user : new String[][]{{"carol", "Carol-old1", "Carol-new1"}, {"rita", "Rita-old1", "Rita-new1"}}) {
            RadiusPacket reset = expect(ACCESS_CHALLENGE, user[0], user[1], null);
            assertTrue(RadiusHarness.replyMessage(reset).startsWith("Your password is expired."), RadiusHarness.replyMessage(reset));
            RadiusPacket otp = expect(ACCESS_CHALLENGE, user[0], user[1] + "/" + user[2], reset);
            assertTrue(RadiusHarness.replyMessage(otp).startsWith("Enter the passcode sent"), RadiusHarness.replyMessage(otp));
            expect(ACCESS_ACCEPT, user[0], RadiusHarness.lastOtp(user[0]), otp);
            // the IdP now holds the new password, and it is no longer expired
            expect(ACCESS_REJECT, user[0], user[1], null);
            expect(ACCESS_CHALLENGE, user[0], user[2], null);
        }
    }

    /** Runs first, while carol's password is still expired. */
    @Test
    @Order(1)
    void aResetAnswerWithoutSlashOrWithAWrongOldPasswordIsRejected() throws Exception {
        RadiusPacket noSlash = expect(ACCESS_REJECT, "carol", "Carol-new2", expect(ACCESS_CHALLENGE, "carol", "Carol-old1", null));
        assertEquals("Incorrect old_password/new_password format. Forgot to enter the '/' as separator ?", RadiusHarness.replyMessage(noSlash));
        RadiusPacket wrongOld = expect(ACCESS_REJECT, "carol", "nope/Carol-new2", expect(ACCESS_CHALLENGE, "carol", "Carol-old1", null));
        assertEquals("The current password is wrong.", RadiusHarness.replyMessage(wrongOld));
    }
}
