/*
 * Names a standard RADIUS attribute from the dictionary. Setting the name looks it up in the
 * server configuration's dictionary and copies its data type into valueType. init resolves the
 * same name against the dictionary it is given, and createAttribute builds the reply attribute
 * from that type code.
 */
package com.branonor.radius.core;

import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.IpAttribute;
import org.tinyradius.attribute.Ipv6Attribute;
import org.tinyradius.attribute.Ipv6PrefixAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.Dictionary;

public class AcceptStandardAttribute extends AcceptAttribute {

	private String radiusAttributeName;
	private AttributeType aType = null;

	public String getRadiusAttributeName() {
		return radiusAttributeName;
	}

	public void setRadiusAttributeName(String radiusAttributeName) {
		this.radiusAttributeName = radiusAttributeName;
		// The field keeps the text as given and only the local copy is trimmed for the lookup. An
		// unknown or blank name leaves valueType as it was. The server configuration's dictionary
		// must already be loaded.
		if (radiusAttributeName != null && (radiusAttributeName = radiusAttributeName.trim()).length() > 0 && existsAttributeByName(radiusAttributeName)) {
			setValueType(typeName(getDictionary().getAttributeTypeByName(radiusAttributeName)));
		}
	}

	public boolean init(Dictionary dict) {
		// Unlike the setter, this trims the field itself, so after init the stored name has no
		// surrounding spaces.
		if (radiusAttributeName != null && (radiusAttributeName = radiusAttributeName.trim()).length() > 0) {
			aType = dict.getAttributeTypeByName(radiusAttributeName);
			return (aType != null);
		} else {
			// With no name, aType stays null, and createAttribute would fail on it.
			return true;
		}
	}

	public String toString() {
		return radiusAttributeName;
	}

	public RadiusAttribute createAttribute(Object value) {
		return createRadiusAttributeObject(aType.getTypeCode(), value);
	}

	private boolean existsAttributeByName(String radiusAttributeName) {
		return getDictionary().getAttributeTypeByName(radiusAttributeName) != null;
	}

	/**
	 * The dictionary data type of an attribute, told by the attribute class tinyradius gives it;
	 * "date" shares the integer class and reads as "integer".
	 */
	static String typeName(AttributeType type) {
		Class<?> c = type.getAttributeClass();
		// Maps tinyradius classes to dictionary type names. For example, IntegerAttribute gives
		// "integer", and any unlisted class gives "octets", which createRadiusAttributeObject
		// sends as raw bytes.
		return c == StringAttribute.class ? "string" : c == IntegerAttribute.class ? "integer" : c == IpAttribute.class ? "ipaddr"
				: c == Ipv6Attribute.class ? "ipv6addr" : c == Ipv6PrefixAttribute.class ? "ipv6prefix" : "octets";
	}

	private Dictionary getDictionary() {
		return ServerConfig.getInstance().getDictionary();
	}
	
	@Override
    public AcceptStandardAttribute clone() {
		AcceptStandardAttribute acceptStandardAttribute = new AcceptStandardAttribute();
        acceptStandardAttribute.radiusAttributeName = this.radiusAttributeName;
        if (aType != null) {
        	// The clone gets a new AttributeType with the same code, name, class and vendor id
        	// rather than sharing this one.
        	acceptStandardAttribute.aType = new AttributeType(aType.getTypeCode(), aType.getName(), aType.getAttributeClass());
        	acceptStandardAttribute.aType.setVendorId(aType.getVendorId());        	
        }
        acceptStandardAttribute.setIdpFieldName(getIdpFieldName());
        acceptStandardAttribute.setValueType(getValueType());
        acceptStandardAttribute.setStaticValue(isStaticValue());
                
        return acceptStandardAttribute;
    }
}
