/*
 * Holds the settings of one RADIUS client: its IP range, auth flow, endpoint id, feature flags,
 * shared secret, proxy settings and the lists of attributes sent back on accept. Most setters
 * stamp modifyDate only when the value actually changes. Secret handling goes to SharedSecret and
 * all proxy work goes to ProxyConfiguration. The getters for the identifier and standard attribute
 * lists lazily turn the older single idPField/radiusAttribute pair into a list entry. The three
 * accept lists can be snapshotted and later restored through the fields ending in C.
 */
package com.branonor.radius.core;

import com.google.common.collect.Lists;
import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;

import inet.ipaddr.IPAddressString;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusClient extends IDPojo {
	private static final Logger LOGGER = LoggerFactory.getLogger(RadiusClient.class);

	private String name;
	private String idPField;
	private String radiusAttribute;
	private RangeIPV4 ip;
	private AuthFlow flow;
	/**
	 * Starts at -1, and neither the getters nor the endpoint lookups below read it.
	 */
	private int endpoint = -1;
	/**
	 * Starts at -1 until setEndpointId is called; getIdPAPIEndpoint and getCiamEndpoint pass this
	 * value to their managers as the lookup key.
	 */
	private int endpointId = -1;
	private Date createDate;
	private Date modifyDate;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The same
	 * MM-dd-yyyy pattern is used to format both dates and to parse input in setCreatedDate, so
	 * only day precision survives.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd-yyyy"));
	private boolean adaptiveAuth = false;
	private boolean useSourceIP = false;
	private boolean enabled = true;
	private boolean requireMessageAuthenticator = false;
	private boolean limitProxyState = false;
	private boolean eapTlsEnabled = false;
	private String ipRadiusAttribute = "Calling-Station-Id";
	private List<AcceptIdentifierAttribute> acceptIdentifierAttributes = new ArrayList<AcceptIdentifierAttribute>();
	private ArrayList<AcceptStandardAttribute> acceptStandardAttributes = new ArrayList<AcceptStandardAttribute>();
	private ArrayList<AcceptVendorAttribute> acceptCustomAttributes = new ArrayList<AcceptVendorAttribute>();
	private ArrayList<AcceptVendorAttribute> acceptCustomStaticAttributes = new ArrayList<AcceptVendorAttribute>();
	private SharedSecret sharedSecret = new SharedSecret("");
	private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
	
	//For UI clean and discard operations
	private ArrayList<AcceptStandardAttribute> acceptStandardAttributesC;
	/**
	 * A null snapshot means none has been taken yet; recordDiscardUIAttributes uses this to decide
	 * whether to record or restore.
	 */
	private ArrayList<AcceptVendorAttribute> acceptCustomAttributesC;
	private ArrayList<AcceptVendorAttribute> acceptCustomStaticAttributesC;

	public RadiusClient() {

	}

	public RadiusClient(String ip, AuthFlow flow) {
		this();
		this.ip = new RangeIPV4(ip);
		this.flow = flow;
	}

	public int getEndpointId() {
		return endpointId;
	}

	public void setEndpointId(int eId) {
		if (endpointId != eId) {
			this.modifyDate = new Date();
			endpointId = eId;
		}
	}

	public String getIp() {
		if (ip == null) {
			// With no range set, the client shows the wildcard text, and getIpRange parses that
			// same text.
			return "*";
		}
		return ip.getIp();
	}

	public void setIp(String stringIP) {
		// The new range is built first and compared by equals, so setting an equal range leaves
		// modifyDate untouched.
		RangeIPV4 ip = new RangeIPV4(stringIP);
		if (!ip.equals(this.ip)) {
			this.ip = ip;
			this.modifyDate = new Date();
		}
	}

	public IPAddressString getIpRange() {
		return new IPAddressString(getIp());
	}

	public void addIdentifierAttribute(AcceptIdentifierAttribute identifierAttribute) {
		// A copy is stored instead of the caller's object, and the call throws if either the field
		// name or the value is blank.
		String idpFieldName = identifierAttribute.getIdpFieldName();
		String value = identifierAttribute.getAttributeValue();
		if (StringUtils.isBlank(idpFieldName) || StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Attribute name nor value can't be empty");
		}

		AcceptIdentifierAttribute newIdentifierAttribute = new AcceptIdentifierAttribute(idpFieldName, value);
		acceptIdentifierAttributes.add(newIdentifierAttribute);
	}

	public boolean removeIdentifierAttribute(AcceptIdentifierAttribute identifierAttribute) {
		// Removes the first element that equals the argument by its equals method, and returns
		// false when nothing matched.
		return acceptIdentifierAttributes.remove(identifierAttribute);
	}

	public AuthFlow getFlow() {
		return flow;
	}

	public void setFlow(AuthFlow flow) {
		// Compares by reference, so only a different flow object counts as a change.
		if (flow != this.flow) {
			this.modifyDate = new Date();
			this.flow = flow;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A null name is ignored, so this setter can never clear the name.
		if (name != null && !name.equals(this.name)) {
			this.name = name;
			this.modifyDate = new Date();
		}
	}

	public String getCreatedDate() {
		// A client that was never given a creation date gets the time of its first read, and that
		// value is kept from then on.
		if (createDate == null) {
			createDate = new Date();
		}
		return dateFormatter.get().format(createDate);
	}

	public String getModifiedDate() {
		// Same lazy default as getCreatedDate, so the first read of an unchanged client stamps the
		// current time.
		if (modifyDate == null) {
			modifyDate = new Date();
		}
		return dateFormatter.get().format(modifyDate);
	}

	public void setCreatedDate(String createdDate) throws ParseException {
		// Throws ParseException for text that does not match MM-dd-yyyy, and does not touch
		// modifyDate.
		createDate = dateFormatter.get().parse(createdDate);
	}

	public boolean isAdaptiveAuth() {
		return adaptiveAuth;
	}

	public void setAdaptiveAuth(boolean adaptiveAuth) {
		if (this.adaptiveAuth != adaptiveAuth) {
			this.modifyDate = new Date();
			this.adaptiveAuth = adaptiveAuth;
		}
	}

	public boolean isUseSourceIP() {
		return useSourceIP;
	}

	public void setUseSourceIP(boolean useSourceIP) {
		if (this.useSourceIP != useSourceIP) {
			this.modifyDate = new Date();
			this.useSourceIP = useSourceIP;
		}

	}

	public String getAdaptiveAuthStatus() {
		return adaptiveAuth ? "Active" : "Inactive";
	}
	
	public String getIpRadiusAttribute() {
		return ipRadiusAttribute;
	}

	public void setIpRadiusAttribute(String ipRadiusAttribute) {
		// A null value is ignored; the stored value is trimmed.
		if (ipRadiusAttribute != null && !ipRadiusAttribute.equals(this.ipRadiusAttribute)) {
			this.modifyDate = new Date();
			this.ipRadiusAttribute = ipRadiusAttribute.trim();
		}
	}

	public List<AcceptIdentifierAttribute> getAcceptIdentifierAttributes() {
		// If the older radiusAttribute is set and the list is empty, one string-typed entry is
		// built from idPField and radiusAttribute. So the first read changes state, and the live
		// list is returned, not a copy.
		if (!StringUtils.isBlank(radiusAttribute) && acceptIdentifierAttributes.isEmpty()) {
			AcceptIdentifierAttribute e = new AcceptIdentifierAttribute();
			e.setIdpFieldName(idPField);
			e.setAttributeValue(radiusAttribute);
			e.setValueType("string");
			acceptIdentifierAttributes.add(e);
		}
		return acceptIdentifierAttributes;
	}

	public ArrayList<AcceptStandardAttribute> getAcceptStandardAttributes() {
		// Same lazy seeding as the identifier list, from the same pair. Both lists can get an
		// entry from one legacy setting.
		if (!StringUtils.isBlank(radiusAttribute) && acceptStandardAttributes.isEmpty()) {
			AcceptStandardAttribute e = new AcceptStandardAttribute();
			e.setIdpFieldName(idPField);
			e.setRadiusAttributeName(radiusAttribute);
			e.setValueType("string");
			acceptStandardAttributes.add(e);
		}
		return acceptStandardAttributes;
	}

	public List<AcceptStandardAttribute> getCopyOfAcceptStandardAttributes() {
		// Goes through the getter so legacy seeding happens first, then clones each element so
		// callers can edit the copies without touching stored attributes.
		return getAcceptStandardAttributes().stream().map(AcceptStandardAttribute::clone).collect(Collectors.toList());
	}

	public ArrayList<AcceptVendorAttribute> getAcceptCustomAttributes() {
		// Returns the live list; changes made by callers change this client.
		return acceptCustomAttributes;
	}

	public List<AcceptVendorAttribute> getCopyOfAcceptCustomAttributes() {
		return getAcceptCustomAttributes().stream().map(AcceptVendorAttribute::clone).collect(Collectors.toList());
	}

	public ArrayList<AcceptVendorAttribute> getAcceptCustomStaticAttributes() {
		return acceptCustomStaticAttributes;
	}

	public List<AcceptVendorAttribute> getCopyOfAcceptCustomStaticAttributes() {
		return getAcceptCustomStaticAttributes().stream().map(AcceptVendorAttribute::clone).collect(Collectors.toList());
	}

	public void recordDiscardUIAttributes() {
		// On the first call, shallow copies of the three lists are recorded. On later calls, the
		// live lists are replaced with fresh copies of that snapshot, which throws away edits made
		// since. ArrayList.clone shares the element objects, so field edits made to an element in
		// place are not undone. The identifier list is not covered.
		if(acceptStandardAttributesC == null) {
			acceptStandardAttributesC = (ArrayList<AcceptStandardAttribute>) acceptStandardAttributes.clone();
			acceptCustomAttributesC = (ArrayList<AcceptVendorAttribute>) acceptCustomAttributes.clone();
			acceptCustomStaticAttributesC = (ArrayList<AcceptVendorAttribute>) acceptCustomStaticAttributes.clone();	
		} else {
			acceptStandardAttributes = (ArrayList<AcceptStandardAttribute>) acceptStandardAttributesC.clone();
			acceptCustomAttributes = (ArrayList<AcceptVendorAttribute>) acceptCustomAttributesC.clone();
			acceptCustomStaticAttributes = (ArrayList<AcceptVendorAttribute>) acceptCustomStaticAttributesC.clone();
		}
	}

	public void transferCleanStates(RadiusClient c) {
		// Takes the other client's snapshot references as they are, so both clients point at the
		// same snapshot lists. Restores still clone them, so the snapshot lists themselves are not
		// changed.
		acceptStandardAttributesC = c.acceptStandardAttributesC;
		acceptCustomAttributesC = c.acceptCustomAttributesC;
		acceptCustomStaticAttributesC = c.acceptCustomStaticAttributesC;
	}
	
	public void resetCleanAttributes() {
		// After this, the next recordDiscardUIAttributes takes a new snapshot instead of
		// restoring.
		acceptStandardAttributesC = null;
		acceptCustomStaticAttributesC = null;
		acceptCustomAttributesC = null;
	}
	
	public void setIdPField(String idPField) {
		// Read only by the lazy seeding in the two list getters; neither this setter nor
		// setRadiusAttribute stamps modifyDate.
		this.idPField = idPField;
	}

	public void setRadiusAttribute(String radiusAttribute) {
		this.radiusAttribute = radiusAttribute;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Unlike most setters here, this one does not stamp modifyDate.
		this.enabled = enabled;
	}

	public boolean isRequireMessageAuthenticator() {
		return requireMessageAuthenticator;
	}

	public void setRequireMessageAuthenticator(boolean requireMessageAuthenticator) {
		if(this.requireMessageAuthenticator != requireMessageAuthenticator) {
			this.modifyDate = new Date();
			this.requireMessageAuthenticator = requireMessageAuthenticator;
		}
	}

	public boolean isLimitProxyState() {
		return limitProxyState;
	}

	public void setLimitProxyState(boolean limitProxyState) {
		if(this.limitProxyState != limitProxyState) {
			this.modifyDate = new Date();
			this.limitProxyState = limitProxyState;
		}
	}

	public boolean isEapTlsEnabled() {
		return eapTlsEnabled;
	}

	public void setEapTlsEnabled(boolean eapTlsEnabled) {
		if(this.eapTlsEnabled != eapTlsEnabled) {
			this.modifyDate = new Date();
			this.eapTlsEnabled = eapTlsEnabled;
		}
	}

	public void setSharedSecret(String secret) {
		// Hands the text to SharedSecret without stamping modifyDate.
		sharedSecret.updateAsterisksAllowed(secret);
	}
	
	public void updateSharedSecretWith(RadiusClient anotherRadiusClient) {
		// Reads the other client's private secret directly, which Java allows within the same
		// class.
		sharedSecret.updateIfMaskedWith(anotherRadiusClient.sharedSecret);
	}

	public String getSharedSecret() {
		// Returns the masked form; use printUnmaskedSharedSecret to get the real secret.
		return printMaskedSharedSecret();
	}

	public boolean migrateLegacySharedSecret() throws SACertificateException {
		return sharedSecret.migrateLegacyEncryption();
	}

	public String getEncryptedSharedSecret() {
		return sharedSecret.printEncryptedSharedSecret();
	}

	public String printUnmaskedSharedSecret(){
		return sharedSecret.printSecret();
	}
	
	public String printMaskedSharedSecret() {
		return sharedSecret.printMaskedSharedSecret();
	}

	public String printUnmaskedSharedSecretOrDefault(String defaultSharedSecret) {
		return sharedSecret.printSecretOrDefault(defaultSharedSecret);
	}

	public RadiusResponseHandler obtainProxyResponseHandlerOrDefault(BaseRadiusAuthenticationProtocol protocol,
			RadiusResponseHandler radiusResponseHandler) {
		return proxyConfiguration.getResponseHandlerOrDefault(protocol, radiusResponseHandler);
	}

	public boolean isSupportMSChapV2() {
		return proxyConfiguration.isSupportMSChapV2();
	}

	public void setProxyIp(String ip) {
		// Blank input is ignored, so the earlier proxy address stays; setProxyPort follows the
		// same rule.
		if (StringUtils.isNotBlank(ip)) {
			proxyConfiguration.setIpAddress(new IPV4(ip));
		}
	}

	public void setProxyPort(String port) {
		if (StringUtils.isNotBlank(port)) {
			proxyConfiguration.setPort(port);
		}
	}

	public String getProxyIp() {
		return proxyConfiguration.printIpAddress();
	}

	public String getProxyPort() {
		return proxyConfiguration.printPort();
	}

	public void validateUserAndPassword(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor)
			throws Exception {
		proxyConfiguration.validateUserAndPassword(radiusSession, udpRadiusProcessor);
	}

	public void forwardProxyResponse(UDPResponseEntry udpResponseEntry) throws IOException {
		proxyConfiguration.forwardProxyResponse(udpResponseEntry);
	}

	public void challengeForPasswordReset(RadiusSession radiusSession) throws Exception {
		proxyConfiguration.challengeForPasswordReset(radiusSession);
	}

	public List<AuthFlow> supportedFlows(AuthFlow[] allFlows) {
		// Copies the array into a mutable list before handing it to the proxy configuration.
		return proxyConfiguration.supportedFlows(Lists.newArrayList(allFlows));
	}

	public String resolveClientAddress(String nasIP, String sourceIP) {
		if (!isUseSourceIP() && !StringUtils.isBlank(nasIP)) {
			return nasIP;
		}
		return sourceIP;
	}

	public void fixSelectedAuthFlowAccordingProxyConfiguration() {
		final List<AuthFlow> supportedFlows = Lists.newArrayList(supportedFlows(AuthFlow.ALL_UI_FLOWS));
		// PUSHACCEPT is always kept as it is. Any other unsupported flow is replaced by the first
		// supported one through setFlow, which also stamps modifyDate. The supported list must not
		// be empty, or get(0) throws.
		if (!AuthFlow.PUSHACCEPT.equals(flow) && !supportedFlows.contains(flow)) {
				AuthFlow supportedFlow = supportedFlows.get(0);
				LOGGER.debug("The flow " + flow.name() + " is not supported. Will be set to " + supportedFlow);
				setFlow(supportedFlow);
		}
	}

	public void forwardUDPRequestAgainstConfiguratedProxy(RadiusSession radiusSession, UDPRequestEntry udpRequestEntry)
			throws Exception {
		proxyConfiguration.forwardUDPRequestAgainstConfiguratedProxy(radiusSession, udpRequestEntry);
	}

	public void cleanEmptyIdentifiers() {
		// Goes through the getter, so a legacy entry is seeded first. If idPField is blank, that
		// seeded entry is removed right away.
		List<AcceptIdentifierAttribute> identifierAttributes = getAcceptIdentifierAttributes();
		identifierAttributes.removeIf(idAttribute -> StringUtils.isBlank(idAttribute.getIdpFieldName())
				|| StringUtils.isBlank(idAttribute.getAttributeValue()));
	}


	public void cleanRadiusPasswordIfApply(UDPRadiusProcessor udpRadiusProcessor) {
		proxyConfiguration.cleanRadiusPasswordIfApply(udpRadiusProcessor);
	}

	public List<AcceptVendorAttribute> getCopyOfAllAcceptVendorAttributes() {
		// Holds independent clones, with the custom attributes first and then the static ones.
		List<AcceptVendorAttribute> acceptVendorAttributes = Lists.newArrayList();
		acceptVendorAttributes.addAll(getCopyOfAcceptCustomAttributes());
		acceptVendorAttributes.addAll(getCopyOfAcceptCustomStaticAttributes());
		return acceptVendorAttributes;
	}
	
	public Endpoint getEndpoint() {
		// The CIAM flow looks up the CIAM manager and every other flow looks up the IdP API
		// manager, both by endpointId. The flow must be non-null, because equals is called on it.
		return !flow.equals(AuthFlow.CIAM) ? getIdPAPIEndpoint() : getCiamEndpoint();
	}
	
	public IdPAPIEndpoint getIdPAPIEndpoint() {
		return IdPEndpointManager.getInstance().getIdPAPIEndpointById(getEndpointId());
	}
	
	public CIAMEndpoint getCiamEndpoint() {
		return CIAMEndpointManager.getInstance().getCiamEndpointById(getEndpointId());
	}

	/**
	 * A shallow copy with the same id; its lists and secret are this client's own.
	 */
	@Override
	public RadiusClient clone() {
		try {
			return (RadiusClient) super.clone();
		} catch (CloneNotSupportedException e) {
			// Turns the checked exception into an unchecked one, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
