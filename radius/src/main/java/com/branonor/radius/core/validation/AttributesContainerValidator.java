package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

import java.util.List;

/**
 * Runs its validations in order; the first one that fails stops the others.
 */
public class AttributesContainerValidator {

	private final List<AttributesContainerValidation> validations;

	public AttributesContainerValidator(AttributesContainerValidation... validations) {
		this.validations = List.of(validations);
	}

	public void validate(RadiusLibFacade.AttributesContainer attributesContainer) throws IllegalArgumentException {
		for (AttributesContainerValidation validation : validations) {
			validation.validate(attributesContainer);
		}
	}
}
