/*
 * Builds reply attributes from a numeric vendor id and attribute id set directly, with no
 * dictionary lookup, so init has nothing to resolve. With no vendor id the attribute is sent
 * plain, otherwise it is wrapped as a sub-attribute in a vendor-specific attribute.
 */
package com.branonor.radius.core;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.dictionary.Dictionary;

/**
 * Used to build up vendor specific attributes that we want to send
 */

public class AcceptVendorAttribute extends AcceptAttribute {

	private int radiusVendorId;
	private int radiusAttributeId;

	public AcceptVendorAttribute() {
		super();

	}
	public AcceptVendorAttribute(boolean staticValue) {
		super();
		setStaticValue(staticValue);

	}
	public String getRadiusVendorId() {
		// Zero means no vendor and is shown as empty text, mirroring the setter that turns blank
		// text into zero.
		if (radiusVendorId == 0) {
			return "";
		}
		return String.valueOf(radiusVendorId);
	}

	public void setRadiusVendorId(String id) {
		if (id != null && (id = id.trim()).length() > 0) {
			// Surrounding spaces are trimmed, so " 42 " gives 42. Non-numeric text throws
			// NumberFormatException.
			radiusVendorId = Integer.parseInt(id);
		} else {
			radiusVendorId = 0;
		}
	}

	public int getRadiusAttributeId() {
		return radiusAttributeId;
	}

	public void setRadiusAttributeId(int radiusAttributeId) {
		this.radiusAttributeId = radiusAttributeId;
	}

	public boolean init(Dictionary dict) {

		return true;
	}

	public RadiusAttribute createAttribute(Object value) {
		// Zero and negative ids both give a plain attribute with radiusAttributeId as its type.
		if (radiusVendorId <= 0) {
			return createRadiusAttributeObject(radiusAttributeId, value);
		}

		else {
			VendorSpecificAttribute vsp = new VendorSpecificAttribute(radiusVendorId);
			vsp.setChildVendorId(radiusVendorId);
			
			// The sub-attribute carries the same vendor id through the overload that tags it.
			vsp.addSubAttribute(createRadiusAttributeObject(radiusAttributeId, value, radiusVendorId));
			return vsp;
		}
	}

	@Override
    public AcceptVendorAttribute clone() {
		AcceptVendorAttribute acceptVendorAttribute = new AcceptVendorAttribute();
		acceptVendorAttribute.radiusAttributeId = this.radiusAttributeId;
		acceptVendorAttribute.radiusVendorId = this.radiusVendorId;
		acceptVendorAttribute.setIdpFieldName(getIdpFieldName());
		acceptVendorAttribute.setValueType(getValueType());
		acceptVendorAttribute.setStaticValue(isStaticValue());
        return acceptVendorAttribute;
    }
}
