/*
 * Rejects a request whose user name is null, empty or only whitespace, as StringUtils.isBlank
 * judges it, by throwing IllegalArgumentException, which stops the validator chain.
 */
package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

import org.apache.commons.lang3.StringUtils;

public class NoEmptyUserNameValidation implements AttributesContainerValidation {

	@Override
	public void validate(RadiusLibFacade.AttributesContainer attributesContainer) throws IllegalArgumentException {
		if (StringUtils.isBlank(attributesContainer.getUserName())) {
			throw new IllegalArgumentException("User name can't be empty.");
		}
	}
}
