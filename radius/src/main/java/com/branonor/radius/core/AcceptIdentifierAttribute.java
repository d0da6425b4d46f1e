/*
 * Pairs an identity-provider field name with a dictionary attribute whose name is held in
 * attributeValue. init looks that name up in the given dictionary, and createAttribute uses the
 * resolved type code, so init must succeed with a non-blank name before createAttribute is called.
 */
package com.branonor.radius.core;

import org.apache.commons.lang3.StringUtils;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.Dictionary;

public class AcceptIdentifierAttribute extends AcceptAttribute {


	private AttributeType attributeType;
	private String attributeValue;

	public AcceptIdentifierAttribute() {
		super();
	}

	public AcceptIdentifierAttribute(String idpFieldName, String attributeValue) {
		super();
		setIdpFieldName(idpFieldName);
		this.attributeValue = attributeValue;
	}

	public String getAttributeType() {
		if (attributeType != null) {
			// Reports the dictionary data type, such as "integer", and an empty string until init
			// has resolved a type.
			return AcceptStandardAttribute.typeName(attributeType);
		}
		return "";
	}

	public void setAttributeType(AttributeType attributeType) {
		this.attributeType = attributeType;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Override
	public boolean init(Dictionary dict) {
		// A blank name leaves attributeType unset and still returns true, but createAttribute
		// dereferences it.
		if (!StringUtils.isBlank(attributeValue)) {
			this.attributeType = dict.getAttributeTypeByName(attributeValue);
			// False when the dictionary has no attribute of that name.
			return (this.attributeType != null);
		}
		return true;
	}

	@Override
	public RadiusAttribute createAttribute(Object value) {
		return createRadiusAttributeObject(attributeType.getTypeCode(), value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AcceptIdentifierAttribute)) {
			return false;
		}
		AcceptIdentifierAttribute other = (AcceptIdentifierAttribute) obj;
		// Equal only when both field names and both attribute names match ignoring case and this
		// object's values are non-blank, so two objects with blank names never compare equal.
		if (obj != null && !StringUtils.isBlank(getIdpFieldName()) && getIdpFieldName().equalsIgnoreCase(other.getIdpFieldName())) {
			return !StringUtils.isBlank(getAttributeValue()) && getAttributeValue().equalsIgnoreCase(other.getAttributeValue());
		}
		return false;
	}
}
