/*
 * Applies the shared UsernameValidation rules to the request's user name, so an empty name or any
 * whitespace, control or listed URL character throws IllegalArgumentException.
 */
package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

public class NoForbiddenURLCharacterPresentInUserNameValidation implements AttributesContainerValidation {

	private static final UsernameValidation USERNAME_VALIDATION = new UsernameValidation();

	@Override
	public void validate(RadiusLibFacade.AttributesContainer attributesContainer) throws IllegalArgumentException {
		USERNAME_VALIDATION.validate(attributesContainer.getUserName());
	}
}
