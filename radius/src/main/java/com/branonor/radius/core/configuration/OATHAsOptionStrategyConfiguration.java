/*
 * Maps configuration names to OATH strategy objects through one eagerly built instance holding two
 * immutable lookup tables. A validation strategy is looked up by name, falling back to validating
 * against all devices, and is then passed to challenge on a fresh
 * OATHFactorValidateAgainstAllDevices, whose result callers receive. The select-type and
 * TOTP-state getters reuse that same path. Token restriction strategies come from the second
 * table, falling back to not required.
 */
package com.branonor.radius.core.configuration;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.state.factors.strategy.OATHFactorAsOptionDescriptionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorOnSelectTypeStateDescription;
import com.branonor.radius.state.factors.strategy.OATHFactorTokenIsNotRequired;
import com.branonor.radius.state.factors.strategy.OATHFactorTokenIsRequired;
import com.branonor.radius.state.factors.strategy.OATHFactorTokenRestrictionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorValidateAgainstAllDevices;
import com.branonor.radius.state.factors.strategy.OATHValidateByDevice;

import java.util.Map;

public class OATHAsOptionStrategyConfiguration {

    /**
     * Built once when the class is initialised; the static getters all read its maps.
     */
    private static final OATHAsOptionStrategyConfiguration INSTANCE = new OATHAsOptionStrategyConfiguration();

    private Map<String, OATHFactorAsOptionDescriptionStrategy> oathValidationStrategies;
    private Map<String, OATHFactorTokenRestrictionStrategy> oathRestrictionStrategies;

    private OATHAsOptionStrategyConfiguration() {
        oathValidationStrategies = ImmutableMap.of(
                "ask_by_otp_device", new OATHValidateByDevice(),
                "default", new OATHFactorValidateAgainstAllDevices());

        oathRestrictionStrategies = ImmutableMap.of(
                "required", new OATHFactorTokenIsRequired(),
                "not_required", new OATHFactorTokenIsNotRequired());
    }

    public static OATHFactorAsOptionDescriptionStrategy getOATHFactorAsOptionStrategy(String name) {
        // The looked-up strategy is handed to challenge, and the challenge return value, not the
        // looked-up strategy, is what the caller gets.
        return new OATHFactorValidateAgainstAllDevices().challenge(INSTANCE.getStrategy(name));
    }

    public static OATHFactorOnSelectTypeStateDescription getOATHFactorOnSelectTypeStrategy(String name) {
        // The cast throws ClassCastException if challenge returns an object that does not
        // implement OATHFactorOnSelectTypeStateDescription.
        return (OATHFactorOnSelectTypeStateDescription) getOATHFactorAsOptionStrategy(name);
    }

    public static OATHFactorTokenRestrictionStrategy getTokenRestrictionStrategy(String name) {
        // Any name other than "required" or "not_required" gets a new OATHFactorTokenIsNotRequired
        // instance.
        return INSTANCE.oathRestrictionStrategies.getOrDefault(name, new OATHFactorTokenIsNotRequired());
    }

    public static OATHFactorAsOptionDescriptionStrategy getOATHFactorOnTOTPStateStrategy(String name) {
        return getOATHFactorAsOptionStrategy(name);
    }

    private OATHFactorAsOptionDescriptionStrategy getStrategy(String name) {
        // An unknown name gets a new instance of the same type registered under "default".
        return INSTANCE.oathValidationStrategies.getOrDefault(name, new OATHFactorValidateAgainstAllDevices());
    }
}
