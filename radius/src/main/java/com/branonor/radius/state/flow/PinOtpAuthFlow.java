/*
 * Handles a single RADIUS password made of a PIN followed by an OTP. The password step fetches
 * second factors through the base class, then splits the password at the configured PIN length and
 * checks the PIN with the API. On success it replaces the processor's password with the OTP and
 * hands over to the configured second-factor screen strategy. The separate second-factor and
 * conditional-access steps just return this flow. A failed TOTP check is reported with the same
 * PIN/OTP failure message.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class PinOtpAuthFlow extends AuthFlowBase {

    public PinOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {

        // A swapped session is handed off as a whole, skipping the PIN split.
        if (authFlowSwapped(radiusSession)) {
            return runSwappedWorkflow(radiusSession, radiusProcessorObject);
        }

        String user = radiusSession.getUser();
        UDPRadiusProcessor udpproc = (UDPRadiusProcessor) radiusProcessorObject;
        int pinLength = ServerConfig.getInstance().getPinLength();

        // The base second-factor step is called directly because this class overrides
        // onPasswordStateGetAndValidateSecondFactors to do nothing.
        AuthenticationFlow nextFlow = super.onPasswordStateGetAndValidateSecondFactors(radiusSession, radiusProcessorObject);
        if (!currentFlowIsStillValid(nextFlow)) {
            return nextFlow;
        }

        // Fails when no oath factor was found or the password is empty or whitespace.
        if (radiusSession.getOathFactors().isEmpty() || StringUtils.isBlank(udpproc.getRadiusPassword())) {
            return failedFlow();
        }

        // the password must hold at least the PIN
        if (udpproc.getRadiusPassword().length() < pinLength) {
            return failedFlow();
        }

        // Example with a PIN length of 4: "1234567890" splits into PIN "1234" and OTP "567890". A
        // password of exactly 4 characters gives an empty OTP.
        String pin = udpproc.getRadiusPassword().substring(0, pinLength);
        String otp = udpproc.getRadiusPassword().substring(pinLength);
        radiusSession.setSelectedFactorType("other");
        if (radiusSession.getApiAccess().validateUserPin(user, pin)) {
            // The processor's password is overwritten, so any code that reads it afterwards gets
            // only the OTP part.
            udpproc.setRadiusPassword(otp);
            OATHConfiguration
                    .createFromServerConfig()
                    .getValidationFor2FScreenStrategy()
                    .requireTOTPDeviceIfApply(radiusSession, radiusProcessorObject, radiusSession.getSecondFactorsChallenge());
            return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        } else {
            return failedFlow();
        }
    }

    /**
     * Returns this flow instead of the base conditional-access behavior.
     */
    @Override
    protected AuthenticationFlow onPasswordStateGrantAccessIfCAAllowApply(RadiusSession radiusSession, Object radiusProcessorObject, FactorsResponse factorsResponse) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
        return this;
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        // Keeps only factors whose type is exactly "oath"; a null type is dropped because equals
        // is called on the literal.
        return factorInfo -> "oath".equals(factorInfo.getType());
    }

    private AuthenticationFlow failedFlow() {
        return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage("Failed to validate User/PIN+OTP", "User/PIN+OTP verification");
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession radiusSession,
                                                  Object ctx) throws Exception {
        // Any result that fails currentFlowIsStillValid is turned into the PIN/OTP failure;
        // otherwise this flow is kept.
        AuthenticationFlow nextAuthFlow = super.onTOTPStateValidate(radiusSession, ctx);
        if (!currentFlowIsStillValid(nextAuthFlow)) {
            return failedFlow();
        }
        return this;
    }
}
