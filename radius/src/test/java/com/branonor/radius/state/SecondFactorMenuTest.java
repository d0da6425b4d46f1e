package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The second-factor menu and passcode delivery over Access-Challenges, default settings, against the stand-in IdP.
 * Menus: alice 1 SMS, 2 call, 3 e-mail, 4 push passcode, 5 mobile login; bob 1 YubiKey, 2 help desk, 3 PIN;
 * dave 1 SMS, 2 call, 3 SMS link, 4 e-mail, 5 e-mail link, 6 push passcode, 7 mobile login | 8 symbol,
 * 9 fingerprint, 10 YubiKey, 11 help desk, 12 PIN.
 */
class SecondFactorMenuTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start();
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_SEC, RadiusHarness.addStandInRealm().getId());
    }

    @BeforeEach
    void passwordThenSecondFactor() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.PASSWORD_SEC));
    }

    @Test
    void menuPagesAndNumbers() throws Exception {
        Dialog dave = new Dialog("dave").send("Dave-pass1");
        String first = dave.challenge();
        assertTrue(first.contains("1 for SMS PASSCODE") && first.contains("7 for MOBILE LOGIN REQUEST") && first.endsWith("(n/p for more/prev)"), first);
        String second = dave.send("n").challenge();
        assertTrue(second.contains("8 for MOBILE LOGIN REQUEST WITH SYMBOL") && second.contains("12 for PIN") && !second.contains("7 for"), second);
        assertEquals(second, dave.send("next").challenge());
        assertEquals(first, dave.send("p").challenge());
        assertTrue(dave.send("12").challenge().startsWith("Enter your PIN"));
        dave.send("2468").accepted();

        Dialog alice = new Dialog("alice").send("Alice-pass1");
        String menu = alice.challenge();
        assertTrue(menu.contains("5 for MOBILE LOGIN REQUEST") && !menu.contains("(n/p"), menu);
        assertEquals(menu, alice.send("n").challenge());
        assertTrue(alice.send("6").rejected().contains("Invalid 2FA selection"));
    }

    @Test
    void smsPasscode() throws Exception {
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.send("1").challenge().contains("***0101"));
        alice.sendOtp().accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        String phones = dave.send("1").challenge();
        assertTrue(phones.startsWith("Choose a phone") && phones.contains("1 for ***0104") && phones.contains("2 for ***0114")
                && !phones.contains("***0124") && phones.contains("0. Return"), phones);
        assertTrue(dave.send("2").challenge().contains("***0114"));
        assertEquals("The passcode is not valid", dave.send("000000").rejected());
    }

    @Test
    void phoneCallPasscode() throws Exception {
        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertTrue(dave.send("2").challenge().contains("3 for ***0124"));
        assertTrue(dave.send("3").challenge().contains("***0124"));
        dave.sendOtp().accepted();

        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.send("2").challenge().contains("***0101"));
        alice.sendOtp().accepted();
    }

    @Test
    void emailPasscode() throws Exception {
        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertTrue(dave.send("4").challenge().startsWith("Choose an e-mail address"));
        assertTrue(dave.send("2").challenge().contains("d*n@h*e.test"));
        dave.sendOtp().accepted();

        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.send("3").challenge().contains("a*e@e*e.test"));
        alice.sendOtp().accepted();
    }

    @Test
    void helpDeskPasscode() throws Exception {
        Dialog bob = new Dialog("bob").send("Bob-pass1");
        assertTrue(bob.send("2").challenge().contains("Call: +1-555-0100 to get your passcode"));
        bob.sendOtp().accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertTrue(dave.send("11").challenge().contains("Call: +1-555-0100"));
        dave.sendOtp().accepted();
    }

    @Test
    void pushPasscode() throws Exception {
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.send("4").challenge().contains("Alice's iPhone"));
        alice.sendOtp().accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertTrue(dave.send("6").challenge().contains("Dave's Android"));
        dave.sendOtp().accepted();
    }

    @Test
    void deviceMenusShowAtMostFive() throws Exception {
        // olga: 1 SMS (six phones), 2 push passcode (two devices), 3 help desk (two)
        Dialog olga = new Dialog("olga").send("Olga-pass1");
        String phones = olga.send("1").challenge();
        assertTrue(phones.contains("5 for ***0165") && !phones.contains("***0166"), phones);
        assertEquals("Invalid option", olga.send("7").rejected());

        olga = new Dialog("olga").send("Olga-pass1");
        assertTrue(olga.send("2").challenge().startsWith("Choose a device:  \n1 for Olga's phone.  \n2 for Olga's tablet."));
        assertTrue(olga.send("2").challenge().contains("Olga's tablet"));
        olga.sendOtp().accepted();

        olga = new Dialog("olga").send("Olga-pass1");
        assertTrue(olga.send("3").challenge().startsWith("Choose a help desk:  \n1 for HelpDesk1.  \n2 for HelpDesk2."));
        assertTrue(olga.send("2").challenge().contains("Call: +1-555-0200"));
        olga.sendOtp().accepted();
    }

    @Test
    void earlierPasscodeNoLongerValid() throws Exception {
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        alice.send("1").challenge();
        String first = RadiusHarness.lastOtp("alice");
        alice.send("0").send("1").challenge();
        assertEquals("The passcode is not valid", alice.send(first).rejected());
    }

    @Test
    void zeroGoesBackToTheMenu() throws Exception {
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        alice.send("3").challenge();
        assertTrue(alice.send("0").challenge().contains("1 for SMS PASSCODE"));
        alice.send("1").challenge();
        alice.sendOtp().accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        dave.send("1").challenge();
        assertTrue(dave.send("0").challenge().contains("1 for SMS PASSCODE"));
        assertTrue(dave.send("12").challenge().startsWith("Enter your PIN"));
        dave.send("2468").accepted();

        Dialog bob = new Dialog("bob").send("Bob-pass1");
        bob.send("2").challenge();
        assertEquals("Invalid option", bob.send("7").rejected());
    }

    @Test
    void oathPasscodeTypedIntoTheMenu() throws Exception {
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.challenge().startsWith("Enter the passcode from your authenticator app"));
        alice.send(RadiusHarness.totp("YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E")).accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        dave.send(RadiusHarness.totp("A7KXAFCWGZ3QSJIYKADOVUCS5N6OXSW2")).accepted();

        Dialog bob = new Dialog("bob").send("Bob-pass1");
        assertTrue(bob.send(RadiusHarness.totp("YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E")).rejected().startsWith("TOTP/HOTP auth failed"));
    }

    @Test
    void pinFactor() throws Exception {
        Dialog bob = new Dialog("bob").send("Bob-pass1");
        assertEquals("Enter your PIN, or 0 to choose another method", bob.send("3").challenge());
        bob.send("5678").accepted();

        bob = new Dialog("bob").send("Bob-pass1");
        bob.send("3").challenge();
        assertEquals("Access denied", bob.send("1234").rejected());
    }

    @Test
    void yubikeyFactor() throws Exception {
        Dialog bob = new Dialog("bob").send("Bob-pass1");
        assertEquals("Touch your YubiKey", bob.send("1").challenge());
        bob.send("kjgnltdijllgcbdefghijklnrtuvcbdefghijklnrtuv").accepted();

        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertEquals("Touch your YubiKey", dave.send("10").challenge());
        dave.send("tuebntccijgdcbdefghijklnrtuvcbdefghijklnrtuv").accepted();

        bob = new Dialog("bob").send("Bob-pass1");
        bob.send("1").challenge();
        bob.send("kjgnltdijllgcbdefghijklnrtuvcbdefghijklnrtuv").rejected();
    }

    @Test
    void secondFactorFirstFlows() throws Exception {
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.SEC_FA));
        Dialog alice = new Dialog("alice").send("-");
        assertTrue(alice.send("3").challenge().contains("a*e@e*e.test"));
        alice.sendOtp().accepted();
        new Dialog("bob").send("-").send("3").send("5678").accepted();

        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.SECFA_PASSWORD));
        Dialog bob = new Dialog("bob").send("-");
        assertEquals("Please enter your password", bob.send(RadiusHarness.totp("HVRXS2R7CVUL34MQJMVVHUA5W2XJ66HF")).challenge());
        bob.send("Bob-pass1").accepted();
        alice = new Dialog("alice").send("-");
        alice.send("1").challenge();
        assertEquals("Please enter your password", alice.sendOtp().challenge());
        alice.send("wrong").rejected();
    }

    @Test
    void noSecondFactor() throws Exception {
        assertEquals("Access denied", new Dialog("ivan").send("Ivan-pass1").rejected());
        RadiusHarness.updateClient("nas", client -> client.setFlow(AuthFlow.SEC_FA));
        assertTrue(new Dialog("nobody").send("-").rejected().contains("No second factor is available for this user"));
    }

    @Test
    void failedDeliveryRejects() throws Exception {
        // leo's e-mail capability is written "EMAIL": the program offers it, the stand-in refuses to send.
        Dialog leo = new Dialog("leo").send("Leo-pass1");
        assertTrue(leo.send("2").rejected().startsWith("The passcode is not valid for user: leo. ERROR: Email API call failed"));
    }

    @Test
    void singleFactorSubmittedAutomatically() throws Exception {
        Dialog grace = new Dialog("grace").send("Grace-pass1");
        assertEquals("Enter the passcode sent to: g*e@e*e.test", grace.challenge());
        grace.sendOtp().accepted();

        Dialog frank = new Dialog("frank").send("Frank-pass1");
        assertFalse(frank.challenge().contains("1 for"));
        frank.send(RadiusHarness.totp("PEL6D5VWMZCBLP5EQJ4EYAJPWFD66FMQ")).accepted();
    }
}
