package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * last2FAMode=read: the last used second factor ("type:value") is read from the profile property auxId1.
 * kate: "call:+1-555-0107" (menu 1 SMS, 2 call, 3 e-mail, 4 PIN); leo: "sms:+1-555-0999", a phone he no longer has.
 */
class LastUsedFactorTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start("last2FAMode=read", "last2FAField=auxId1");
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_SEC, RadiusHarness.addStandInRealm().getId());
    }

    @Test
    void lastUsedFactorSkipsTheMenu() throws Exception {
        Dialog kate = new Dialog("kate").send("Kate-pass1");
        assertEquals("Enter the passcode sent to: ***0107, or 0 to choose another method", kate.challenge());
        kate.sendOtp().accepted();

        Dialog leo = new Dialog("leo").send("Leo-pass1");
        assertTrue(leo.challenge().startsWith("Choose a phone"));
        leo.send("2").challenge();
        leo.sendOtp().accepted();

        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.challenge().contains("1 for SMS PASSCODE"));
    }

    @Test
    void otherFactorChosenAfterZero() throws Exception {
        Dialog kate = new Dialog("kate").send("Kate-pass1");
        kate.challenge();
        assertTrue(kate.send("0").challenge().contains("4 for PIN"));
        assertEquals("Enter your PIN, or 0 to choose another method", kate.send("4").challenge());
        kate.send("1357").accepted();

        kate = new Dialog("kate").send("Kate-pass1");
        kate.send("0").send("3").challenge();
        assertEquals("The passcode is not valid", kate.send("000000").rejected());
    }
}
