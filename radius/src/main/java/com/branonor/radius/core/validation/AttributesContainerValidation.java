package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

public interface AttributesContainerValidation {

	/**
	 * Throws when the request attributes break the rule.
	 */
	void validate(RadiusLibFacade.AttributesContainer attributesContainer) throws IllegalArgumentException;
}
