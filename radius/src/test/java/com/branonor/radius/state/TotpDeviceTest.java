package com.branonor.radius.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branonor.radius.RadiusHarness;
import com.branonor.radius.core.AuthFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.secureauth.sarestapi.util.SAFactory;

/**
 * radius.oath.strategy=ask_by_otp_device (TOTP device choice), and last2FAMode=update: the factor used is written
 * back to the profile property auxId2.
 */
class TotpDeviceTest {

    @BeforeAll
    static void start() throws Exception {
        RadiusHarness.startStandIn();
        RadiusHarness.start("radius.oath.strategy=ask_by_otp_device", "last2FAMode=update", "last2FAField=auxId2");
        // PASSWORD_SEC makes the password the first step, so each Dialog opens with the password
        // and gets the factor menu as its first challenge.
        RadiusHarness.addClient("nas", AuthFlow.PASSWORD_SEC, RadiusHarness.addStandInRealm().getId());
    }

    @Test
    void totpDeviceChoice() throws Exception {
        Dialog dave = new Dialog("dave").send("Dave-pass1");
        assertTrue(dave.challenge().contains("1 for TOTP/HOTP.  \n2 for SMS PASSCODE"));
        String devices = dave.send("1").challenge();
        assertTrue(devices.contains("1 for AUTHENTICATOR ON DAVE'S PHONE") && devices.contains("2 for AUTHENTICATOR ON DAVE'S LAPTOP"), devices);
        assertEquals("Enter the passcode from your authenticator app", dave.send("2").challenge());
        dave.send(RadiusHarness.totp("A7KXAFCWGZ3QSJIYKADOVUCS5N6OXSW2")).accepted();

        dave = new Dialog("dave").send("Dave-pass1");
        // Device 1 is chosen here, but the code sent next comes from the secret used with device 2
        // above, and the test expects a reject.
        dave.send("1").send("1").challenge();
        dave.send(RadiusHarness.totp("A7KXAFCWGZ3QSJIYKADOVUCS5N6OXSW2")).rejected();
        dave = new Dialog("dave").send("Dave-pass1");
        // Only two devices are listed, so choice 3 is out of range and ends the login with a
        // reject message.
        assertTrue(dave.send("1").send("3").rejected().startsWith("Invalid TOTP selection"));

        // one device: no device choice, the passcode is typed into the menu
        Dialog alice = new Dialog("alice").send("Alice-pass1");
        assertTrue(alice.challenge().startsWith("Enter the passcode from your authenticator app"));
        alice.send(RadiusHarness.totp("YAGOVUDEMA4DTBFWBMURHOWYJPEQ2M5E")).accepted();
    }

    @Test
    void lastUsedFactorWrittenBack() throws Exception {
        Dialog kate = new Dialog("kate").send("Kate-pass1");
        kate.send("2").challenge();
        kate.sendOtp().accepted();
        // Choice 2 plus its one-time code stores the method and the destination together, as
        // "call:" followed by the number.
        assertEquals("call:+1-555-0107", auxId2("kate"));

        Dialog bob = new Dialog("bob").send("Bob-pass1");
        // Choice 3 then asks for a PIN, here 5678, and the stored value is "pin:PIN".
        bob.send("3").send("5678").accepted();
        assertEquals("pin:PIN", auxId2("bob"));
    }

    private static String auxId2(String user) {
        return SAFactory.newOf("127.0.0.1", String.valueOf(RadiusHarness.idpPort), true, true, "secureauth1",
                "standin-app-id-1", "standin-app-key-1", null, 5000).getUserProfile(user).getProperties().get("auxId2").getValue();
    }
}
