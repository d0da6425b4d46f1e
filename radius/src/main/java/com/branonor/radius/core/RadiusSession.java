/*
 * Holds the state of one RADIUS authentication conversation: the NAS address, the user, the
 * current step, the offered and chosen second factors, proxy requests and replies, and the CIAM
 * session data. Control moves through toNextState, which hands the session to the RadiusState
 * object of the current AuthStep; that state then calls back into the session to send challenges,
 * validate credentials through the RadiusClient and reach the identity provider through apiAccess.
 * The protocol, the API access and the response handler are each combined with challengeWith when
 * a new value arrives. Invalidation removes the session from SessionManager and sets status, which
 * isInvalid and validate check. setUDPRequest must come before getProtocol, validate,
 * obtainAuthenticationRequestForProxy and createDatagramPacketFromSuccessProxyReply, which all
 * read udpRequest.
 */
package com.branonor.radius.core;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.NullAuthApiAccess;
import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.core.logging.TransactionsLogging;
import com.branonor.radius.core.session.SessionStatus;
import com.branonor.radius.core.validation.AttributesContainerValidator;
import com.branonor.radius.core.validation.NoEmptyUserNameValidation;
import com.branonor.radius.core.validation.NoForbiddenURLCharacterPresentInUserNameValidation;
import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.server.SARadiusPacket;
import com.branonor.radius.server.protocols.AuthFlowProtocolValidator;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;
import com.branonor.radius.server.protocols.NoneAuthenticationProtocol;
import com.branonor.radius.server.protocols.UnsupportedProtocolException;
import com.branonor.radius.state.AuthFlowBase;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.SecondFactorsChallenge;

import jakarta.ws.rs.core.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.secureauth.ciam.api.RadiusApi;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.secureauth.sarestapi.data.PreferredMFA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * Implements ISessionContext so that API-access and logging code can read the transaction id,
 * affinity cookie, end-user IP and context values, and can move the session to the wait, failed or
 * select-type step.
 */
public class RadiusSession implements ISessionContext {

	private static final Logger logger = LoggerFactory.getLogger(RadiusSession.class);

	/**
	 * Key passed to SessionManager.invalidateSession. A clone gets a fresh random UUID here.
	 */
	private String id;

	/**
	 * Both constructors set it equal to id. cloneSession copies it, so a clone keeps the original
	 * transaction id while having a new id.
	 */
	private String transactionId;

	private String user;

	/**
	 * While non-null, verifyOtp compares against this value locally instead of calling
	 * apiAccess.verifyOtp.
	 */
	private String otp = null;
	
	private String lookupKey;
	
	private String ip;
	
	private String symbol;
	private String referenceId;
	private Cookie sessionAffinityCookie;
	
	//Authentication info:
	private volatile AuthStep authStep;

	/**
	 * Maps a factor type name to its factors. calculateSelectedFactorTypeOptionNumber uses it to
	 * work out the menu number of the remembered factor.
	 */
	private MultiValueMap<String, FactorInfo> authTypes;
	private boolean ipsecReject = false;
	
	private AuthFlow authFlow;
	private SessionStatus status = SessionStatus.VALID;
	/**
	 * getUseLast2FA reports true only while selectedFactorType is also non-null.
	 */
	private boolean useLast2FA = false; 
	
	//auth types
	private List<String> authTypeNames;
	
	private String endUserIp = null;
	private String ipRadiusAttribute;
	
	/**
	 * User profile as a map. getOneUserProperty searches its "properties" entry first and then its
	 * top level.
	 */
	private Map<String, Object> userInfo = new HashMap<String, Object>();
	
	private String last2FAValue = null;
	
	/**
	 * Candidate OATH devices. selectedOATHOption is a 1-based index into this list, and 0 means
	 * nothing has been picked.
	 */
	private List<FactorInfo> oathFactors = Lists.newArrayList();

	/**
	 * Starts as the given access or as NullAuthApiAccess. addAuthenticationProtocol replaces it
	 * through challengeWith, and setApiAccess rebuilds transactionsLogging so that logging uses
	 * the same access.
	 */
	private IAuthAPIAccess apiAccess = null;
	private RadiusApi ciamApi = null;
	private RadiusClient radiusClient = null;

	private Map<String, String> contextMap = new HashMap<String, String>();
	
	/**
	 * Starts as NoneAuthenticationProtocol, and each protocol added later is merged in with
	 * challengeWith. The merged value selects the response handler and handles proxy-request
	 * tracking and verifyResponse.
	 */
	private BaseRadiusAuthenticationProtocol radiusProtocol = new NoneAuthenticationProtocol();

	/**
	 * Shared by all sessions. It checks that the merged protocol is allowed for a given auth flow.
	 */
	private static AuthFlowProtocolValidator PROTOCOL_AUTHFLOW_AVAILABILITY_VALIDATOR = new AuthFlowProtocolValidator();
	
	public static final RadiusResponseHandler EAP_RADIUS_RESPONSE_HANDLER = new EAPRadiusResponseHandler();
	public static final RadiusResponseHandler DEFAULT_RADIUS_RESPONSE_HANDLER = new DefaultRadiusResponseHandler();
	/**
	 * destroy swaps this handler in for the active one.
	 */
	private static RadiusResponseHandler NULL_RADIUS_RESPONSE_HANDLER = new NullRadiusResponseHandler();
	
	/**
	 * setRadiusResponseHandler merges a new handler into this one with challengeWith rather than
	 * replacing it.
	 */
	private RadiusResponseHandler radiusResponseHandler = DEFAULT_RADIUS_RESPONSE_HANDLER;

	/**
	 * 1-based position in oathFactors, set by selectOATHFactor and reset to 0 by
	 * restartAuthenticationFlow.
	 */
	private int selectedOATHOption;

	/**
	 * toWaitStep saves the current step here, and toPreviousWaitStep resumes it. The default is
	 * WAITING_ACCEPT.
	 */
	private AuthStep preWaitStep = AuthStep.WAITING_ACCEPT;

	/**
	 * Request that the protocol chose to forward to the proxy. When it is null,
	 * obtainAuthenticationRequestForProxy falls back to udpRequest.
	 */
	private UDPRequestEntry proxyUDPRequest;

	/**
	 * Reject or challenge reply from the proxy, kept so that forwardProxyResponseToRadiusClient
	 * can relay it to the NAS.
	 */
	private UDPResponseEntry nonSuccessProxyReply;

	private TransactionsLogging transactionsLogging;

	/**
	 * Checks that the user name is not empty. It always runs in validateUDPRequest.
	 */
	private static final AttributesContainerValidator ATTRIBUTES_CONTAINER_VALIDATOR = new AttributesContainerValidator(
			new NoEmptyUserNameValidation());

	/**
	 * Checks the user name for characters that are forbidden in URLs. It runs only when the
	 * configuration does not enable special characters for user ids.
	 */
	private static final AttributesContainerValidator ATTRIBUTES_CONTAINER_VALIDATOR_SPECIAL_CHARS = new AttributesContainerValidator(
			new NoForbiddenURLCharacterPresentInUserNameValidation());

	/**
	 * Compared against the configured restart limit in isExceededOnRestarts.
	 */
	private int restartCounter;

	/**
	 * Empty after both constructors with arguments. setPreferredMFA wraps its value with
	 * Optional.ofNullable, so a null factor leaves it empty.
	 */
	private Optional<PreferredMFA> optPreferredMFA;

	protected SecondFactorsChallenge secondFactorsChallenge = null;

	protected RadiusSessionResponse radiusSessionResponse = null;

	/**
	 * setCiamChallengePages also resets ciamChallengeCurrentPage to 0.
	 */
	private List<String> ciamChallengePages = null;

	private int ciamChallengeCurrentPage = 0;

	private String ciamAccessToken;

	/**
	 * For callers that already have API access and a starting step. Unlike the other constructor,
	 * it does not read the flow from rc and does not check rc for null, so status stays VALID.
	 */
	RadiusSession(String id, String user, String ip, String lookupKey, 
							IAuthAPIAccess authAPIAccess, AuthStep authStep, RadiusClient rc) {
		this.id = id;
		this.ip = ip;
		this.restartCounter = 0;
		this.lookupKey = lookupKey;
		this.user = user;
		this.authStep = authStep;
		this.radiusClient = rc;
		this.apiAccess = authAPIAccess;
		this.transactionsLogging = new TransactionsLogging(authAPIAccess);
		this.transactionId = this.id;
		optPreferredMFA = Optional.empty();
	}

	/**
	 * Starts at PASSWORD with NullAuthApiAccess, and takes the auth flow from the client. It marks
	 * the session INVALID when the client or its flow is missing.
	 */
	RadiusSession(String id, String user, String ip, String lookupKey, RadiusClient rc) throws IllegalArgumentException, SecurityException {
		this.id = id;
		this.ip = ip;
		this.restartCounter = 0;
		this.lookupKey = lookupKey;
		this.user = user;
		this.authStep = AuthStep.PASSWORD;
		this.radiusClient = rc;
		this.transactionId = this.id;
		this.apiAccess = new NullAuthApiAccess();
		this.transactionsLogging = new TransactionsLogging(apiAccess);
		optPreferredMFA = Optional.empty();
		// Returning here leaves authFlow and ipRadiusAttribute unset, and isInvalid then reports
		// true.
		if (radiusClient == null) {
			logger.error("Radius client can't be found for IP: " + ip);
			this.status = SessionStatus.INVALID;
			return;
		}
		this.authFlow = radiusClient.getFlow();
		// The NAS attribute that carries the end-user IP is read only for clients with adaptive
		// auth.
		if (radiusClient.isAdaptiveAuth()) {
			this.ipRadiusAttribute = radiusClient.getIpRadiusAttribute();
		}
		if (authFlow == null){
			logger.error("Authentication workflow can't be found for IP: " + ip);
			this.status = SessionStatus.INVALID;
			return;
		}
	}

	/**
	 * Used only by cloneSession, which fills the fields itself.
	 */
	private RadiusSession() {

	}


	/**
	 * Copies the session under a new id and the same transaction id. Lists and maps such as
	 * userInfo, oathFactors, authTypes and authTypeNames are shared by reference, so changes to
	 * them show in both sessions. Fields that are not assigned here keep their initial values: the
	 * protocol is NoneAuthenticationProtocol, the handler is the default one, ciamApi is null and
	 * the context map is empty. radiusClient must be non-null.
	 */
	public RadiusSession cloneSession() {
		RadiusSession radiusSession = new RadiusSession();

		radiusSession.id = UUID.randomUUID().toString();
		radiusSession.transactionId = getTransactionId();
		radiusSession.ip = this.ip;
		radiusSession.lookupKey = this.lookupKey;
		radiusSession.restartCounter = this.restartCounter;
		radiusSession.user = this.user;
		radiusSession.authStep = this.authStep;
		radiusSession.radiusClient = this.radiusClient;
		radiusSession.status = this.status;
		radiusSession.authFlow = this.authFlow;
		radiusSession.ipRadiusAttribute = this.ipRadiusAttribute;
		// Access is obtained for the clone itself, so it is bound to the new session context
		// rather than the original one.
		radiusSession.apiAccess = SessionManager.obtainAuthApiAccessForSessionContext(radiusClient.getIdPAPIEndpoint(), radiusSession);
		radiusSession.transactionsLogging = new TransactionsLogging(radiusSession.apiAccess);

		radiusSession.userInfo = this.userInfo;
		radiusSession.useLast2FA = this.useLast2FA;
		radiusSession.selectedFactorType = this.selectedFactorType;
		radiusSession.last2FAValue = this.last2FAValue;
		radiusSession.oathFactors  = this.oathFactors;
		radiusSession.authTypes = this.authTypes;
		radiusSession.authTypeNames = this.authTypeNames;
		radiusSession.otp = this.otp;
		radiusSession.symbol = this.symbol;
		radiusSession.referenceId = this.referenceId;
		radiusSession.sessionAffinityCookie = this.sessionAffinityCookie;
		radiusSession.selectedOATHOption = this.selectedOATHOption;
		radiusSession.selectedFactorType = this.selectedFactorType;
		radiusSession.eapRequestType = this.eapRequestType;
		radiusSession.optPreferredMFA = this.optPreferredMFA;

		radiusSession.udpRequest = this.udpRequest;
		radiusSession.preWaitStep = this.preWaitStep;
		// A new packet object is built over the buffer returned by getData, trimmed to its length
		// and without an address. createDatagramPacketFromSuccessProxyReply adds the address when
		// it answers.
		if (this.successProxyReply != null) {
			radiusSession.successProxyReply = new DatagramPacket(this.successProxyReply.getData(), this.successProxyReply.getLength());
		}
		return radiusSession;
	}

	public IAuthAPIAccess getApiAccess() {
		return apiAccess;
	}

	public void setApiAccess(IAuthAPIAccess apiAccess) {
		this.apiAccess = apiAccess;
		this.transactionsLogging = new TransactionsLogging(this.apiAccess);
	}

	/**
	 * @return the ciamApi
	 */
	public RadiusApi getCiamApi ( ){
		return ciamApi;
	}

	/**
	 * @param ciamApi the ciamApi to set
	 */
	public void setCiamApi ( RadiusApi ciamApi ){
		this.ciamApi = ciamApi;
	}

	@Override
	public boolean isInvalid() {
		// Any status other than VALID counts as invalid, including INVALID_DUPLICATED.
		return !this.status.equals(SessionStatus.VALID);
	}

	public String getLookupKey(){
		return lookupKey;
	}

	public String getIp () {
		return ip;
	}

	public synchronized void invalidate() {
		invalidate(SessionStatus.INVALID);
	}

	public synchronized void invalidateDuplicate() {
		invalidate(SessionStatus.INVALID_DUPLICATED);
	}

	/**
	 * The session is removed from SessionManager first, and then the reason is recorded in status.
	 */
	private void invalidate(SessionStatus sessionStatus) {
		SessionManager.invalidateSession(this.id);
		this.status = sessionStatus;
	}

	/**
	 * Invalidates the session and then switches to the null handler.
	 */
	public void destroy() {
		invalidate();
		this.radiusResponseHandler = NULL_RADIUS_RESPONSE_HANDLER;
	}

	public synchronized AuthStep getAuthStep() {
		return authStep;
	}

	public synchronized void setAuthStep(AuthStep authStep) {
		this.authStep = authStep;
	}

	public String getUser() {
		return user;
	}

	public String getId() {
		return id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	@Override
	public Cookie getSessionAffinityCookie() {
		return sessionAffinityCookie;
	}
	
	@Override
	public String getTransactionId () {
		return transactionId;
	}

	@Override
	public void setSessionAffinityCookie(Cookie sessionAffinityCookie) {
		this.sessionAffinityCookie = sessionAffinityCookie;
	}

	public MultiValueMap<String, FactorInfo> getAuthTypes() {
		return authTypes;
	}

	public void setAuthTypes(MultiValueMap<String, FactorInfo> authTypes) {
		this.authTypes = authTypes;
	}

	public void setOtp( String otp ){
		this.otp = otp;
	}
	
	public boolean isIPSecReject() {
		return ipsecReject;
	}

	public void markIPSecReject() {
		this.ipsecReject = true;
	}

	public AuthFlow getAuthFlow() {
		return authFlow;
	}

	public void setAuthFlow(AuthFlow flow) {
		authFlow = flow;
	}


	/**
	 * Runs the current step's state. That state may change authStep during the call.
	 */
	public void toNextState(Object ctx) throws Exception {
		this.authStep.toNextState(this, ctx);
	}

	/**
	 * The access supplied by the protocol decides through challengeWith whether it replaces the
	 * current access or keeps it.
	 */
	private void challengeApiAccess(IAuthAPIAccess protocolApiAccess) {
		this.apiAccess = protocolApiAccess.challengeWith(this.apiAccess);
	}

	public ValidateUserPasswordRequest addAuthProtocolToAuthenticationRequest(ValidateUserPasswordRequest request) {
		request.authenticationProtocol(this.radiusProtocol);
		return request;
	}

	/**
	 * The protocol is merged before the client picks a handler, so the lookup sees the merged
	 * protocol. The API access, however, comes from the protocol that was passed in, not from the
	 * merged one.
	 */
	public void addAuthenticationProtocol(BaseRadiusAuthenticationProtocol radiusProtocol) {
		this.radiusProtocol = this.radiusProtocol.challengeWith(radiusProtocol);
		if(getRadiusClient() != null) {
			radiusResponseHandler = getRadiusClient().obtainProxyResponseHandlerOrDefault(this.radiusProtocol, radiusResponseHandler);
		}
		challengeApiAccess(radiusProtocol.getAuthApiAccess(this));
		
	}

	/**
	 * Throws UnsupportedProtocolException when the merged protocol is not allowed for the given
	 * flow.
	 */
	public void validateProtocolForAuthFlow(AuthFlowBase authFlow) throws UnsupportedProtocolException {
		PROTOCOL_AUTHFLOW_AVAILABILITY_VALIDATOR.validate(this.radiusProtocol, authFlow);
	}

	private boolean isPAPRequestType() {
		return "pap".equalsIgnoreCase(getProtocol());
	}
	
	/**
	 * Returns null until a request has been attached. Otherwise it returns the auth protocol name
	 * of the request packet, which isPAPRequestType compares with "pap" ignoring case.
	 */
	public String getProtocol() {
		if(udpRequest == null) {
			return null;
		}
		SAAccessRequest saAccessRequest = udpRequest.getAttributesContainer().getRadiusPacket();
		return saAccessRequest.getAuthProtocol();
	}
	
	/**
	 * For EAP or PAP requests whose password is blank, sends a PASSWORD_CHALLENGE and returns a
	 * finishing flow so that the caller stops there. Otherwise it returns currentFlow unchanged.
	 * proc is cast to UDPRadiusProcessor only when the protocol test passes.
	 */
	public AuthenticationFlow sendAccessChallengeIfPasswordIsRequired(Object proc, AuthenticationFlow currentFlow) throws Exception {
		if( (isEapRequestType() || isPAPRequestType()) 
				&& StringUtils.isBlank(((UDPRadiusProcessor) proc).getRadiusPassword())){
			this.radiusResponseHandler.sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, this);
			return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
		} 
		return currentFlow;
	}
	
	public void selectOATHFactor(int optionNumber) {
		// Accepts 1 through the list size. With three factors, 1 to 3 pass and 0 or 4 throw.
		if(oathFactors == null || optionNumber > oathFactors.size() || optionNumber < 1) {
			throw new IndexOutOfBoundsException();
		}
		this.selectedOATHOption = optionNumber;
	}
	
	/**
	 * An empty FactorInfo, which has no id, sends validateCurrentUserOathPasscode into its loop
	 * over every factor.
	 */
	private FactorInfo getSelectedOATHFactor() {
		if (this.selectedOATHOption == 0) {
			return new FactorInfo();
		}
		return getOathFactors().get(this.selectedOATHOption - 1);
	}
	
	/**
	 * With a selected factor, one API check runs and a blank error message means success.
	 * Otherwise each factor is tried in turn, and only an exactly null message counts as success.
	 * The last message is thrown, and an empty oathFactors list throws with a null message.
	 */
	public void validateCurrentUserOathPasscode(String passcode) throws Exception{
		FactorInfo factorInfo = getSelectedOATHFactor();
		String errorMsg = null;
		if (StringUtils.isNotBlank(factorInfo.getId())) {
			errorMsg = this.getApiAccess().validateUserOath(this.getUser(), passcode, factorInfo.getId());
			if(StringUtils.isNotBlank(errorMsg)) {
				throw new Exception(errorMsg);
			}
			//Everything is fine
			return;
		}

		for( FactorInfo one: oathFactors ){
			errorMsg = this.getApiAccess().validateUserOath(this.getUser(), passcode, one.getId());
			if(errorMsg == null) {
				return;
			}
		}
		throw new Exception(errorMsg);
	}
	
	/**
	 * The current step decides whether to keep this session or return another one for the incoming
	 * request.
	 */
	public RadiusSession onRestartSessionProcessAuthStep(
			UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
		return this.getAuthStep().onRestartSession(this, udpRadiusProcessor, udpRequestEntry);
	}

	/**
	 * Restores the step saved by toWaitStep and runs it at once.
	 */
	public void toPreviousWaitStep(Object ctx) throws Exception {
		this.authStep = this.preWaitStep;
		this.authStep.toNextState(this, ctx);
	}

	public void performOutOfBandAuth(FactorInfo factor) throws IdPAPIException {
		this.getApiAccess().performOutOfBandAuth(this.getUser(), factor.getId(), getIp());
	}
	
	public void performOutOfBandAuthLink(FactorInfo factor, String factorCall) throws IdPAPIException {
		this.getApiAccess().performOutOfBandAuthLink(this.getUser(), factor.getId(), factorCall);
	}

	/**
	 * Feeds the remembered factor's menu number into the processor as the password, so the resumed
	 * step reads it as the user's choice. A number of 0 means no match was found, and the password
	 * is then left unchanged.
	 */
	public void setSelectedFactorTypeOptionAsPasswordIfApply(UDPRadiusProcessor udpRadiusProcessor) {
		if(StringUtils.isNotBlank(getSelectedFactorType())) {
			int optionNumber = calculateSelectedFactorTypeOptionNumber();			
			if (optionNumber > 0) {
				udpRadiusProcessor.setRadiusPassword("" + optionNumber);
			}

		}

	}

	/**
	 * If the selected type has more than one factor, returns the 1-based position of last2FAValue
	 * among their values: for values [a, b, c] and b, the result is 2, and a value that is missing
	 * gives 0. Otherwise it returns the position of the type in authTypeNames: for names [SMS,
	 * OTP, Call] and OTP, the result is 2.
	 */
	private int calculateSelectedFactorTypeOptionNumber() {
		List<FactorInfo> selectedFactorTypeFactors = getAuthTypes().get(getSelectedFactorType());
		if(selectedFactorTypeFactors.size() > 1){
			return selectedFactorTypeFactors.stream().
			map(FactorInfo::getValue).
			collect(Collectors.toList())
			.indexOf(last2FAValue) + 1;
		}
		return getAuthTypeNames().indexOf(getSelectedFactorType()) + 1;
	}

	public void validateUserAndPassword(UDPRadiusProcessor udpRadiusProcessor) throws Exception {
		this.getRadiusClient().validateUserAndPassword(this, udpRadiusProcessor);
	}

	public void forwardUDPRequestAgainstConfiguratedProxy() throws Exception {
		this.getRadiusClient().forwardUDPRequestAgainstConfiguratedProxy(this, getUDPRequest());
	}

	/**
	 * The protocol first records the request. For a non-accept reply, it stores the reply, lets
	 * the protocol verify it (this may throw), relays it to the NAS, destroys the session and
	 * throws so that the flow stops. An accept is kept for
	 * createDatagramPacketFromSuccessProxyReply.
	 */
	public void onProxyResponseReceived(UDPResponseEntry udpResponseEntry) throws Exception {
		setProxyUDPRequestIfApply(udpResponseEntry.getUdpRequestEntry());
		if (!udpResponseEntry.isAccessAccept()) {
			logger.debug("Access-Reject or Access-Challenge received from Proxy.");
			setNonSuccessProxyReply(udpResponseEntry);
			this.radiusProtocol.verifyResponse(udpResponseEntry);
			// Otherwise (PAP) the proxy's reply is the answer to the NAS; the flow fails silently.
			forwardProxyResponseToRadiusClient();
			destroy();
			throw new Exception("Access-Reject or Access-Challenge received from Proxy.");
		}
		setSuccessProxyReply(udpResponseEntry.getPacketIn());
	}

	/**
	 * The protocol may call setProxyUDPRequest with this entry, or it may ignore the entry.
	 */
	public void setProxyUDPRequestIfApply(UDPRequestEntry udpRequestEntry) {
		this.radiusProtocol.onUDPRequestNewEntry(udpRequestEntry, this);
	}

	public void setProxyUDPRequest(UDPRequestEntry udpRequestEntry) {
		this.proxyUDPRequest = udpRequestEntry;
	}
	
	/**
	 * The packet identifier is copied from the current request onto the stored proxy request
	 * before it is returned. udpRequest must be set.
	 */
	public UDPRequestEntry obtainAuthenticationRequestForProxy() {
		if(this.proxyUDPRequest == null) {
			logger.debug("proxyUDPRequest is null. Returning the UDPRequest.");
			return this.udpRequest;
		}
		this.proxyUDPRequest.updatePacketIdentifier(this.udpRequest.getAttributesContainer().getRadiusPacket()); 
		return this.proxyUDPRequest;
	}

	public void setNonSuccessProxyReply(UDPResponseEntry udpResponseEntry) {
		this.nonSuccessProxyReply = udpResponseEntry;
	}

	public void forwardProxyResponseToRadiusClient() throws IOException {
		getRadiusClient().forwardProxyResponse(this.nonSuccessProxyReply);
	}
	
	public void sendChallengeForPasswordReset() throws Exception {
		getRadiusClient().challengeForPasswordReset(this);	
	}

	/**
	 * True when the last-2FA option is off, no factor type is selected, or no value is remembered.
	 */
	public boolean notApplyUseLastSecondFactor() {
		return !this.getUseLast2FA() || this.getLast2FAValue() == null;
	}

	public void authenticateWithInitialUDPRequestAgainstConfiguratedProxy() throws Exception {
		this.getRadiusClient().forwardUDPRequestAgainstConfiguratedProxy(this, obtainAuthenticationRequestForProxy());
	}


	/**
	 * Clears the choices, reference and affinity cookie from the previous attempt, and lets the
	 * client clean the password. It then returns to PASSWORD and runs that step at once with the
	 * same processor.
	 */
	public void restartAuthenticationFlow(UDPRadiusProcessor udpRadiusProcessor)  throws Exception {
		this.referenceId = "";
		this.sessionAffinityCookie = null;
		this.selectedOATHOption = 0;
		this.selectedFactorType = "";
		this.otp = "";
		this.symbol = "";
		this.last2FAValue = "";
		this.selectedFactorType = "";
		getRadiusClient().cleanRadiusPasswordIfApply(udpRadiusProcessor);
		setAuthStep(AuthStep.PASSWORD);
		this.toNextState(udpRadiusProcessor);
	}

	public void validate() throws IllegalArgumentException {
		// The user-name checks run first and can throw before the shared secret is checked.
		validateUDPRequest();
		try {
			getUDPRequest().validateSharedSecret();
		} catch (Exception exc) {
			logger.trace("RadiusSession is invalid.", exc);
			// A shared-secret failure is not rethrown. It only marks the status, and
			// status.validate() then applies its own check.
			this.status = SessionStatus.INVALID;
		}
		this.status.validate();
    }

	private void validateUDPRequest() throws RuntimeException {
		RadiusLibFacade.AttributesContainer attributesContainer = getUDPRequest().getAttributesContainer();
		ATTRIBUTES_CONTAINER_VALIDATOR.validate(attributesContainer);

		if(!ServerConfig.getInstance().specialCharactersForUserIdIsEnabled()) {
			ATTRIBUTES_CONTAINER_VALIDATOR_SPECIAL_CHARS.validate(attributesContainer);    	
		}
	}

	/**
	 * Clears the reference, puts the remembered option number back as the password, and then
	 * resumes the step that was saved before waiting.
	 */
	public void goBackToStateBeforeWaitStep(UDPRadiusProcessor ctx) throws Exception {
		this.referenceId = "";
		setSelectedFactorTypeOptionAsPasswordIfApply(ctx);
		this.toPreviousWaitStep(ctx);
	}

	/**
	 * Each constant names a RadiusState class, which is loaded by reflection and created once
	 * through its no-argument constructor when the enum initialises. That one instance is shared
	 * by every session. If creation fails, the error is only logged and state stays null, so
	 * toNextState and onRestartSession on that constant throw a RuntimeException.
	 */
	public static enum AuthStep {
		PASSWORD ("com.branonor.radius.state.PasswordState"), 

		SELECT_TYPE ("com.branonor.radius.state.SelectTypeState"), 
		OTP ("com.branonor.radius.state.OtpState"), 
		TOTP ("com.branonor.radius.state.TotpState"), 
		WAITING_ACCEPT ("com.branonor.radius.state.WaitingAcceptState"),

		SUCCEEDED ("com.branonor.radius.state.SucceededState"),
		FAILED ("com.branonor.radius.state.FailedState"),
		SELECT_P2A ("com.branonor.radius.state.SelectP2AState"),        
		SELECT_TOTP ("com.branonor.radius.state.SelectTOTPState"),

		SELECT_SMS ("com.branonor.radius.state.SelectSMSState"),
		SELECT_HELP_DESK("com.branonor.radius.state.SelectHelpDeskState"),
		SELECT_CALL("com.branonor.radius.state.SelectCallState"),

		SELECT_EMAIL("com.branonor.radius.state.SelectEmailState"),
		SELECT_P_OTP("com.branonor.radius.state.SelectPushOTPState"),

		SELECT_YUBICOOTP("com.branonor.radius.state.SelectYubicoOTP"),
		YUBICOOTP("com.branonor.radius.state.YubicoOTPState"),
		
		SELECT_FINGERPRINT_BIOMETRIC("com.branonor.radius.state.SelectFingerprintBiometricState"),
		SELECT_FACE_BIOMETRIC("com.branonor.radius.state.SelectFaceBiometricState"),

		SELECT_PUSH_SYMBOL("com.branonor.radius.state.PS2AState"),
		PS2A_POST("com.branonor.radius.state.PS2APostState"),

		//restart
		ASK_FOR_STILL_WAITING_P2A_OR_RESTART_AUTH_FLOW("com.branonor.radius.state.AskForStillWaitingPushToAcceptOrRestartAuthFlowState"),
		PROCESS_WAITING_P2A_OR_RESTART_AUTH_FLOW("com.branonor.radius.state.WaitingForPushToAcceptOrRestartAuthFlowState"),
		SELECT_TOTP_DEVICE("com.branonor.radius.state.SelectTOTPDeviceState"), 
		
		ASKING_FOR_PASSWORD_RESET ("com.branonor.radius.state.AskingForPasswordReset"),
		WAITING_PASSWORD_RESET_RESPONSE_FOR_PROXY_FORWARDING ("com.branonor.radius.state.WaitingPasswordResetResponseForProxyForwarding"),
		
		ABORTED ("com.branonor.radius.state.AbortedState"),
		REJECT ("com.branonor.radius.state.RejectState"),

		CIAM_STATE("com.branonor.radius.state.CIAMState"),

		OIDC_STATE("com.branonor.radius.state.OIDCState");

		RadiusState state = null;
		String className;
		
		private AuthStep(String className) {
			this.className = className;
			Class<?> stateClass;
			try {
				stateClass = Class.forName(className);
				this.state = (RadiusState) stateClass.getDeclaredConstructor().newInstance();
			} catch ( ClassNotFoundException 
						| InstantiationException 
						| IllegalAccessException 
						| IllegalArgumentException 
						| InvocationTargetException 
						| NoSuchMethodException 
						| SecurityException e) {
				logger.error("State initialization error", e);
			} 
		}
		
		public void toNextState(RadiusSession session, Object ctx) throws Exception {
			if(state == null) {
				throw new RuntimeException("No state initialized  for auth step: " + this);
			}
			state.toNextState(session, ctx);
		}
		
		public RadiusSession onRestartSession( RadiusSession radiusSession, 
												UDPRadiusProcessor udpRadiusProcessor, 
													UDPRequestEntry udpRequestEntry) throws Exception {
			if(state == null) {
				throw new RuntimeException("No state initialized  for auth step: " + this);
			}
			return state.onRestartSession(radiusSession, udpRadiusProcessor, udpRequestEntry);
		}
	}

	/**
	 * Set by startPeapExchanges and never cleared in this class.
	 */
	private boolean isInPeapExchange = false;
	private String peapResponse;
	public void startPeapExchanges (){
		this.isInPeapExchange = true;
	}
	public boolean isInPeapExchange (){
		return this.isInPeapExchange;
	}

	public String getPeapResponse() {
		return peapResponse;
	}

	//Removes line breaks from the part that starts at "Type:"
	public void setPeapResponse(String peapResponse) {
		// Only the first "Type:" is used, and only \n is removed. For example, "A\nType: x\ny"
		// becomes "A\nType: xy", and text without "Type:" is stored unchanged.
		int pos = peapResponse.indexOf("Type:");
		if(pos != -1){
			String firstPart = peapResponse.substring(0, pos);
			String typePart = peapResponse.substring(pos).replace("\n", "");
			peapResponse = firstPart + typePart;
		}

		this.peapResponse = peapResponse;
	}

	public RadiusResponseHandler getRadiusResponseHandler() {
		return radiusResponseHandler;
	}

	/**
	 * The handler passed in is combined with the current one through challengeWith, and the result
	 * becomes the active handler.
	 */
	public void setRadiusResponseHandler(
			RadiusResponseHandler radiusResponseHandler) {
		this.radiusResponseHandler = this.radiusResponseHandler.challengeWith(radiusResponseHandler);
	}

	private boolean eapRequestType = false;
	/**
	 * @return the eapRequestType
	 */
	public boolean isEapRequestType() {
		return eapRequestType;
	}

	/**
	 * @param eapRequestType the eapRequestType to set
	 */
	public void setEapRequestType(boolean eapRequestType) {
		this.eapRequestType = eapRequestType;
	}

	@Override
	public String getEndUserIp () {
		return this.endUserIp;
	}

	public void setEndUserIp (String ip) {
		this.endUserIp = ip;
	}

	public void setAuthTypeNames ( List<String> names ){
		this.authTypeNames = names;
	}

	public List<String> getAuthTypeNames (){
		return this.authTypeNames;
	}

	private String selectedFactorType;
	public void setSelectedFactorType( String type ){
		this.selectedFactorType = type;
	}

	public String getSelectedFactorType (){
		return this.selectedFactorType;
	}

	/**
	 * @return the ipRadiusAttribute
	 */
	public String getIpRadiusAttribute() {
		return ipRadiusAttribute;
	}

	/**
	 * @param ipRadiusAttribute the ipRadiusAttribute to set
	 */
	public void setIpRadiusAttribute(String ipRadiusAttribute) {
		this.ipRadiusAttribute = ipRadiusAttribute;
	}

	/**
	 * Always starts with the NAS address, and appends the end-user IP only when one has been set.
	 */
	public String getAdditionalLogInfo() {
		String msg = "NAS-IP: " + getIp();
		if(endUserIp != null) {
			msg+= "; End user IP: " + endUserIp;
		}
		return msg;
	}

	private DatagramPacket successProxyReply;
	/**
	 * Without a stored accept, returns an empty packet with no address. Otherwise it first tries
	 * to decode the reply as a response to the current request, using the client's secret. If that
	 * works, the bytes are sent as they are, to the address and port the current request came
	 * from.
	 */
	public DatagramPacket createDatagramPacketFromSuccessProxyReply() throws IOException, RadiusException {
		if(successProxyReply == null) {
			return new DatagramPacket(new byte[0], 0, 0);
		}
		// getData can return a buffer longer than the packet, so only getLength bytes are copied.
		byte[] reply = Arrays.copyOf(successProxyReply.getData(), successProxyReply.getLength());
		SAAccessRequest request = udpRequest.getAttributesContainer().getRadiusPacket();
		String secret = udpRequest.getSharedSecret();
		try {
			RadiusPacket.decodeResponsePacket(new ByteArrayInputStream(reply), secret, request);
		} catch (RadiusException e) {
			// The reply answers an earlier request of the session: its attributes are sent as the
			// answer to the current request, signed for it with the client's secret.
			RadiusPacket accept = RadiusPacket.decodeRequestPacket(new ByteArrayInputStream(reply), secret);
			accept.setPacketIdentifier(request.getPacketIdentifier());
			// The Message-Authenticator is recomputed only when the reply already carries one,
			// using the authenticator of the current request.
			if (accept.getAttribute(SARadiusPacket.MESSAGE_AUTHENTICATOR) != null) {
				SARadiusPacket.createAndSetHMACAuthenticator(secret, request.getAuthenticator(), accept);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			accept.encodeResponsePacket(out, secret, request);
			reply = out.toByteArray();
		}
		return new DatagramPacket(
					reply, 
					reply.length, 
					new InetSocketAddress(udpRequest.getPacketIn().getAddress(), udpRequest.getPacketIn().getPort())
				);

	}

	public void setSuccessProxyReply(DatagramPacket proxyReply) {
		this.successProxyReply = proxyReply;
	}

	private UDPRequestEntry udpRequest;

	public void setUDPRequest(UDPRequestEntry udpRequestEntry) {
		this.udpRequest = udpRequestEntry;	
	}

	public UDPRequestEntry getUDPRequest() {
		return udpRequest;
	}

	/**
	 * Requires both the flag and a selected factor type. clearLast2FA resets both.
	 */
	public boolean getUseLast2FA() {
		return this.useLast2FA && selectedFactorType != null;
	}

	public void clearLast2FA() {
		this.useLast2FA = false;
		this.selectedFactorType = null;
	}

	public void setUseLast2FA( boolean useLast2FA ) {
		this.useLast2FA = useLast2FA;
	}

	public String getLast2FAValue(){
		return this.last2FAValue;
	}

	public void setLast2FAValue( String value ){
		this.last2FAValue = value;
	}

	/**
	 * Runs only when the configuration asks for last-2FA updates. It writes "type:value", for
	 * example "sms:x" for type sms and value x, to the configured user field through apiAccess.
	 */
	public void saveLast2FAOptions(){
		if( ServerConfig.getInstance().shouldUpdateLast2FA() ){
			String last2FAOption = null;
			if( this.selectedFactorType != null ){
				last2FAOption = this.selectedFactorType;
			}
			if( this.last2FAValue != null ){
				last2FAOption += ":" + this.last2FAValue;
			}
			if( last2FAOption != null ){
				Map<String,String> props = new HashMap<String,String>();
				props.put(ServerConfig.getInstance().last2FAField(), last2FAOption);
				apiAccess.updateUserProperties(user, props);
			}
		}
	}

	/**
	 * Gets the value or NULL when the property does not exist
	 * @param fieldName Field ID
	 * @return Value of property or null if not found
	 */
	public String getOneUserProperty ( String fieldName ) {
		// Lookup is case-insensitive only because the name is lowercased, so the stored keys have
		// to be lowercase. A property stored as a map with a "value" entry is unwrapped: "mobile"
		// mapped to {value: 7} returns "7".
		fieldName = fieldName.toLowerCase();

		Object props = this.userInfo.get("properties");
		Object prop = null;
		if (props != null) {
			prop = ((Map) props).get(fieldName);
		}
		if (prop == null) {
			prop = this.userInfo.get(fieldName);
		}

		if (prop instanceof Map) {
			Object value = ((Map) prop).get("value");
			if (value != null) prop = value;
		}

		return prop == null ? null : prop.toString();
	}

	public void setUserInfo ( Map<String,Object> userInfo ) {
		this.userInfo = userInfo;
	}

	public Map<String,Object> getUserInfo() {
		return this.userInfo;
	}

	public List<FactorInfo> getOathFactors() {
		return oathFactors;
	}

	public void setOathFactors(List<FactorInfo> oathFactors) {
		this.oathFactors = oathFactors;
	}

	@Override
	public void toWaitStep() {
		// The current step is saved first, so toPreviousWaitStep can return to it after waiting.
		this.preWaitStep = this.authStep;
		this.setAuthStep(AuthStep.WAITING_ACCEPT);	
	}

	@Override
	public void toFailedStep() {
		this.setAuthStep(AuthStep.FAILED);		
	}

	@Override
	public void toSelectTypeStep() {
		this.setAuthStep(AuthStep.SELECT_TYPE);
	}

	public void setRejectAsAuthStep () {
		this.setAuthStep(AuthStep.REJECT);
	}

	@Override
	public void setContext(String key, String value) {
		contextMap.put(key, value);
	}

	@Override
	public String getContext(String key) {
		return contextMap.get(key);
	}

	/**
	 * With no stored OTP, the API verifies the value for the user. Otherwise the comparison is
	 * exact and case-sensitive.
	 */
	public boolean verifyOtp (String value) {
		if (otp == null) {
			return apiAccess.verifyOtp(getUser(), value);
		} else {
			return otp.equals(value);
		}
	}

	@Override
	public RadiusClient getRadiusClient() {
		return radiusClient;
	}

	public void setRadiusClient(RadiusClient client) {
		this.radiusClient = client;
	}

	/**
	 * Success is logged only outside the OIDC and CIAM flows, and unlike the other notifications
	 * it never cancels the CIAM session.
	 */
	public void notifyAuthenticationSuccess() {
		if (shouldNotifyIdp()) {
			transactionsLogging.authenticationSuccess(this.getUser(), this.getSelectedFactorType());
		}
	}

	public void notifyAuthenticationSuccess(String identity) {
		if (shouldNotifyIdp()) {
			transactionsLogging.authenticationSuccess(identity, this.getSelectedFactorType());
		}
	}

	/**
	 * A CIAM session is cancelled whenever ciamApi is set, and the IdP is notified only outside
	 * the OIDC and CIAM flows. The aborted and wrong variants below follow the same order.
	 */
	public void notifyAuthenticationCancelled() {
		if (this.ciamApi != null) {
			this.cancelCiamAuth();
		}
		if (shouldNotifyIdp()) {
			transactionsLogging.authenticationCancelled(this.getUser(), this.getSelectedFactorType());
		}
	}

	public void notifyAuthenticationAborted() {
		if (this.ciamApi != null) {
			this.cancelCiamAuth();
		}
		if (shouldNotifyIdp()) {
			transactionsLogging.authenticationAborted(this.getUser(), this.getSelectedFactorType());
		}
	}

	public void notifyAuthenticationWrong() {
		if (this.ciamApi != null) {
			this.cancelCiamAuth();
		}
		if (shouldNotifyIdp()) {
			transactionsLogging.authenticationWrong(this.getUser(), this.getSelectedFactorType());
		}
	}

	private boolean shouldNotifyIdp() {
		return this.authFlow != AuthFlow.OIDC
			&& this.authFlow != AuthFlow.CIAM;
	}

	/**
	 * Any failure is logged as a warning, including a null radiusSessionResponse, so callers go on
	 * to their IdP notification.
	 */
	public void cancelCiamAuth() {
		try {
			this.ciamApi.cancelRadiusSession(
				this.radiusSessionResponse.getSessionId(),
				this.radiusSessionResponse.getState());
		} catch (Exception e) {
			logger.warn("Failed to notify ciam of dropped auth", e);
		}
	}

	public int getRestartCounter() {
		return restartCounter;
	}
	
	public void setRestartCounter(int counter) {
		this.restartCounter = counter;
	}
	
	/**
	 * A limit that cannot be parsed, or a limit of 0, means no limit. With a limit of 3, the
	 * result becomes true once the counter reaches 3.
	 */
	public boolean isExceededOnRestarts() {
		int limit = 0;
		try {
			limit = Integer.parseInt(ServerConfig.getInstance().getServerConfig(ServerConfig.RADIUS_SESSION_RESTART_LIMIT));
		} catch (NumberFormatException e) {
			limit = 0;
		}
		
		if ((limit != 0) && (limit <= getRestartCounter())) {
			return true;
		} else {
			return false;
		}
	}
	

	public Optional<PreferredMFA> getOptionalPreferredMFA () {
		return this.optPreferredMFA;
	}

	public void setPreferredMFA (PreferredMFA preferredMFA) {
		this.optPreferredMFA = Optional.ofNullable(preferredMFA);
	}

	/**
	 * @return the radiusSessionResponse
	 */
	public RadiusSessionResponse getRadiusSessionResponse ( ) {
		return radiusSessionResponse;
	}

	/**
	 * @param radiusSessionResponse the radiusSessionResponse to set
	 */
	public void setRadiusSessionResponse ( RadiusSessionResponse radiusSessionResponse ) {
		this.radiusSessionResponse = radiusSessionResponse;
	}

	/**
	 * @return the ciamAccessToken
	 */
	public String getCiamAccessToken ( ) {
		return ciamAccessToken;
	}

	/**
	 * @param ciamAccessToken the ciamAccessToken to set
	 */
	public void setCiamAccessToken ( String ciamAccessToken ) {
		this.ciamAccessToken = ciamAccessToken;
	}

	
	/**
	 * Needs a factor id and a type. The type push_accept_biometric also needs a biometric type.
	 */
	public boolean isPreferredMFAEnabled () {
		if (!this.optPreferredMFA.isPresent()) {
			return false;
		}
		PreferredMFA pMFA = this.optPreferredMFA.get();
		if (StringUtils.isBlank(pMFA.getFactorId()) 
			|| StringUtils.isBlank(pMFA.getType())) {
			return false;
		}
		if ("push_accept_biometric".equalsIgnoreCase(pMFA.getType())
			&& StringUtils.isBlank(pMFA.getBiometricType())) {
			return false;
		} else {
			return true;
		}
	}

	public SecondFactorsChallenge getSecondFactorsChallenge () {
		return this.secondFactorsChallenge;
	}

	public void setSecondFactorsChallenge ( SecondFactorsChallenge secondFactorsChallenge ) {
		this.secondFactorsChallenge = secondFactorsChallenge;
	}

	public List<String> getCiamChallengePages() {
		return this.ciamChallengePages;
	}

	public void setCiamChallengePages(List<String> pages) {
		this.ciamChallengePages = pages;
		this.ciamChallengeCurrentPage = 0;
	}

	public int getCiamChallengeCurrentPage() {
		return this.ciamChallengeCurrentPage;
	}

	public void setCiamChallengeCurrentPage(int page) {
		this.ciamChallengeCurrentPage = page;
	}

}
