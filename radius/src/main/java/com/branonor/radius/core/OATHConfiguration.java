/*
 * Process-wide holder of two strategy names read once from configuration: the OATH validation
 * strategy and the TOTP restriction strategy. Its getters turn these names into strategy objects
 * through OATHAsOptionStrategyConfiguration. Either factory builds the single instance on its
 * first call, and destroy clears it so that the next factory call reads configuration again.
 */
package com.branonor.radius.core;

import com.branonor.radius.core.configuration.OATHAsOptionStrategyConfiguration;
import com.branonor.radius.state.factors.strategy.OATHFactorAsOptionDescriptionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorOnSelectTypeStateDescription;
import com.branonor.radius.state.factors.strategy.OATHFactorTokenRestrictionStrategy;

import java.io.Serializable;

public class OATHConfiguration implements Serializable {

	private String validationStrategyName = "";
	private String totpRestrictionStrategyName = "";

	private static OATHConfiguration INSTANCE;

	private OATHConfiguration() {
	}

	public synchronized static OATHConfiguration createFromConfiguration(
		IConfigurationSource configurationSource) {
		// Later calls return the existing instance and ignore the given source, whichever factory
		// created it.
		if (INSTANCE == null) {
			INSTANCE = new OATHConfiguration();
			INSTANCE.validationStrategyName =
				configurationSource.get(RadiusConstant.OATH_STRATEGY.getName());
			INSTANCE.totpRestrictionStrategyName =
				configurationSource.get(RadiusConstant.TOTP_RESTRICTION.getName());
		}
		return INSTANCE;
	}

	public synchronized static OATHConfiguration createFromServerConfig() {
		if (INSTANCE == null) {
			INSTANCE = new OATHConfiguration();
			// An empty string is passed as the default for absent keys.
			INSTANCE.validationStrategyName =
				ServerConfig.getInstance().getServerConfig(RadiusConstant.OATH_STRATEGY.getName(), "");
			INSTANCE.totpRestrictionStrategyName =
				ServerConfig.getInstance().getServerConfig(RadiusConstant.TOTP_RESTRICTION.getName(), "");
		}
		return INSTANCE;
	}

	public synchronized static void destroy() {
		INSTANCE = null;
	}

	/**
	 * The validation name feeds three lookups, for the 2F screen, the select-type step and the
	 * TOTP step; only the token restriction lookup uses the TOTP name.
	 */
	public OATHFactorAsOptionDescriptionStrategy getValidationFor2FScreenStrategy() {
		return OATHAsOptionStrategyConfiguration.getOATHFactorAsOptionStrategy(validationStrategyName);
	}

	public OATHFactorOnSelectTypeStateDescription getValidationForSelectTypeStepStrategy() {
		return OATHAsOptionStrategyConfiguration.getOATHFactorOnSelectTypeStrategy(validationStrategyName);
	}

	public OATHFactorTokenRestrictionStrategy getTokenRestrictionStrategy() {
		return OATHAsOptionStrategyConfiguration.getTokenRestrictionStrategy(totpRestrictionStrategyName);
	}

	public OATHFactorAsOptionDescriptionStrategy getValidationForTOTPStepStrategy() {
		return OATHAsOptionStrategyConfiguration.getOATHFactorOnTOTPStateStrategy(validationStrategyName);
	}

}
