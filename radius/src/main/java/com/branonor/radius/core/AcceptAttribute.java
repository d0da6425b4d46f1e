/*
 * Builds the tinyradius attribute objects sent back in an Access-Accept, choosing the attribute
 * class from the configured value type. Each subclass resolves a type code, by dictionary lookup
 * in init or from stored ids, and its createAttribute passes that code and a value to
 * createRadiusAttributeObject. The value type, the identity-provider field name and the
 * static-value flag are the state shared by all subclasses and copied by their clone methods.
 * Values that can't be used as numbers fall back to string attributes, and long strings are cut to
 * a fixed length before sending.
 */
package com.branonor.radius.core;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.IpAttribute;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.dictionary.Dictionary;

/**
 * Encapsulates TINY RADIUS attributes that we want to send back on an access
 * accept
 */

public abstract class AcceptAttribute {


	private static final String EMPTY_STRING = "";
	private static final String STRING_TYPE = "string";
	/**
	 * Character cap passed to StringUtils.truncate, so a 300-character value keeps only its first
	 * 247 characters.
	 */
	private static final int STRING_DATA_TYPE_MAX_SIZE_VALUE = 247;
	private static final String INTEGER_TYPE = "integer";
	private static final String DATE_TYPE = "date";
	private static final String IP_TYPE = "ipaddr";
	private String idpFieldName = EMPTY_STRING;
	/**
	 * Default type, so unless a setter changes it, createRadiusAttributeObject builds a
	 * StringAttribute.
	 */
	private String valueType = STRING_TYPE;
	private boolean staticValue = false;
	private static final Logger LOGGER = LoggerFactory.getLogger(AcceptAttribute.class);



	public String getIdpFieldName() {
		return idpFieldName;
	}

	public void setIdpFieldName(String idpFieldName) {
		this.idpFieldName = idpFieldName;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public abstract boolean init(Dictionary dict);

	public abstract RadiusAttribute createAttribute(Object value);

	/**
	 * The type match ignores case and is tried in order: string, integer or date, ipaddr, then raw
	 * bytes for any other type. data must be non-null, since each branch calls toString or
	 * inspects it.
	 */
	public RadiusAttribute createRadiusAttributeObject(int type, Object data) {

		if (valueType.equalsIgnoreCase(STRING_TYPE)) {
			return createStringAttribute(type, data);

		} else if (valueType.equalsIgnoreCase(INTEGER_TYPE) || valueType.equalsIgnoreCase(DATE_TYPE)) {
			try {
				int d;
				// Numbers are narrowed with intValue, so 3.9 becomes 3 and a long outside the int
				// range keeps only its low 32 bits.
				if(data instanceof Number) {
					d = ((Number)data).intValue();
				} else {
					// Text such as "42" gives 42, while "4.2" or "abc" throws
					// NumberFormatException and falls through to the string attribute below.
					d = Integer.parseInt(data.toString());
				}
				return new IntegerAttribute(type, d);
			} catch (NumberFormatException e) {
				// create string attribute
				LOGGER.info("Original value [" + data.toString()
						+ "] can't be map to a Radius Numeric field. Please use another Radius Attribute.");
				return createStringAttribute(type, data);
			}

		} else if (valueType.equalsIgnoreCase(IP_TYPE)) {

			// Convert IP if the object is in decimal format
			if (!IpConverterHelper.isIPformat(data.toString())) {
				// Hyphens are dropped only for the digit check, so signed decimal text such as
				// "-12345" passes and the original signed text is what Long.parseLong reads.
				String onlyNumber = data.toString().replace("-","");
				if(StringUtils.isNumeric(onlyNumber)) {
					data = IpConverterHelper.formatDecimalADStyleToIP(Long.parseLong(data.toString()));
				} 
			}

			// Text that already looks like an IP, or isn't numeric, is passed as is to
			// IpAttribute.
			return new IpAttribute(type, data.toString());

		} else if (data instanceof byte[]) {
            return new RadiusAttribute(type, (byte[]) data);
        } else {
			return new RadiusAttribute(type, data.toString().getBytes(StandardCharsets.UTF_8));
		}

	}

	/**
	 * Truncates to the cap and logs the full and cut values only when something was removed.
	 */
	public StringAttribute createStringAttribute(int type, Object data) {
		// create string attribute
		String value =  StringUtils.truncate(data.toString(), STRING_DATA_TYPE_MAX_SIZE_VALUE);

		if (data.toString().length() > value.length()) { 
			LOGGER.info("Original value [" + data.toString() + "] was truncated to [" + value + "] according max value supported (see RADIUS RFC. 2865)");
		}  

		return new StringAttribute(type, value);
	}



	/**
	 * Add support to VSA Attributes
	 */
	public RadiusAttribute createRadiusAttributeObject(int type, Object data, int vendorId) {
		// Builds the attribute as usual, then tags it with the vendor id so it can be nested
		// inside a vendor-specific attribute.
		RadiusAttribute rtn = createRadiusAttributeObject(type, data);
		rtn.setVendorId(vendorId);
		return rtn;
	}

	public boolean isStaticValue() {
		return staticValue;
	}

	public void setStaticValue(boolean staticValue) {
		this.staticValue = staticValue;
	}
}
