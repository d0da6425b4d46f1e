package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * enable.preferred.mfa (the IdP's preferred factor from /v3 factors) and auto.submit.if.single.available=false.
 */
class PreferredFactorTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start("enable.preferred.mfa=true", "auto.submit.if.single.available=false");
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_SEC, RadiusHarness.addStandInRealm().getId());
    }

    @Test
    void preferredFactorSkipsTheMenu() throws Exception {
        Dialog kate = new Dialog("kate").send("Kate-pass1");
        assertEquals("Enter the passcode sent to: ***0117, or 0 to choose another method", kate.challenge());
        kate.sendOtp().accepted();

        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.challenge().contains("1 for SMS PASSCODE"));
        alice.send("1").challenge();
        alice.sendOtp().accepted();
    }

    @Test
    void preferredFactorNotOfferedLeavesTheChoice() throws Exception {
        // leo's preferred SMS phone is not among his phones: the phone menu is shown
        Dialog leo = new Dialog("leo").send("Leo-pass1");
        assertTrue(leo.challenge().startsWith("Choose a phone"));
        assertTrue(leo.send("2").challenge().contains("***0118"));
        leo.sendOtp().accepted();

        // mia's preferred type (mobile login request) is not among her factors: the menu is shown and answered
        Dialog mia = new Dialog("mia").send("Mia-pass1");
        assertTrue(mia.challenge().contains("2 for E-MAIL PASSCODE"));
        assertTrue(mia.send("2").challenge().contains("m*a@e*e.test"));
        mia.sendOtp().accepted();
    }

    @Test
    void singleFactorNotSubmittedAutomatically() throws Exception {
        Dialog grace = new Dialog("grace").send("Grace-pass1");
        assertTrue(grace.challenge().endsWith("1 for E-MAIL PASSCODE. "));
        assertEquals("Enter the passcode sent to: g*e@e*e.test", grace.send("1").challenge());
        grace.sendOtp().accepted();

        Dialog mia = new Dialog("mia").send("Mia-pass1");
        mia.send("1").challenge();
        assertEquals("The passcode is not valid", mia.send("000000").rejected());
    }
}
