/*
 * Fallback IAuthAPIAccess that reaches no backend. Each operation logs an error naming itself,
 * except queryAdaptiveAuth, challengeWith and the two throttle methods. It then returns the shared
 * error message, an empty or false result, or zero, or it throws with that message. challengeWith
 * lets any accessor of another class replace it.
 */
package com.branonor.radius.api;

import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.constants.ErrorMessageDescriptionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jakarta.ws.rs.core.Cookie;

import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullAuthApiAccess implements IAuthAPIAccess {
	private static final Logger logger = LoggerFactory.getLogger(NullAuthApiAccess.class);

	public NullAuthApiAccess() {
	}

	public NullAuthApiAccess(IdPAPIEndpoint idPAPIEndpoint,
			ISessionContext sessionContext, Properties properties) {
	}

	public NullAuthApiAccess(IdPAPIEndpoint idPAPIEndpoint,
			ISessionContext sessionContext) {
	}

	/**
	 * Throws a plain Exception, so callers can tell this failure apart only by its message.
	 */
	@Override
	public void validateUserPassword(ValidateUserPasswordRequest request) throws Exception {
		log("validateUserPassword");
		throw new Exception( getErrorMessageDescription() );
	}

	@Override
	public String validateUserOath(String userid, String oath, String factorId) {
		log("validateUserOath");
		return getErrorMessageDescription();
	}

	/**
	 * Returns an empty factor list with three empty strings and a null last argument, so callers
	 * reading that last value must allow null.
	 */
	@Override
	public FactorsResponse getSecondFactors(String userId) {
		log("getSecondFactors");
		return new FactorsResponse("", "", "", new ArrayList<>(), null);
	}

	@Override
	public void performOutOfBandAuth(String userId, String factor_id, String endUserIP) throws IdPAPIException {
		log("performOutOfBandAuth");
		throw new IdPAPIException( getErrorMessageDescription() );
	}

	@Override
	public void performOutOfBandAuthLink(String userId, String factor_id, String type) throws IdPAPIException {
		log("performOutOfBandAuthLink");
		throw new IdPAPIException( getErrorMessageDescription() );
	}

	@Override
	public FactorsResponse getSymbolPushToAccept(String userId, String factor_id, String endUserIP) {
		log("getSymbolPushToAccept");
		return new FactorsResponse("", "", "", new ArrayList<>(), null);
	}

	/**
	 * Both push-accept checks return false, so a push is never reported as accepted.
	 */
	@Override
	public boolean isValidSymbolPushToAccept(String userId, String referenced_id) {
		log("validateSymbolPushToAccept");
		return false;
	}

	@Override
	public boolean isValidSymbolPushToAccept(String userId, String refId, Cookie sessionAffinityCookie) throws IdPAPIException {
		log("isValidSymbolPushToAccept");
		return false;
	}

	@Override
	public void performOutOfBandBiometricAuth(String biometricType, String userId, String factorId,
			String endUserIP) throws Exception {
		log("performOutOfBandBiometricAuth");
		throw new Exception( getErrorMessageDescription() );
	}

	@Override
	public String sendSMS(String userId, String factorId) {
		log("sendSMS");
		return getErrorMessageDescription();
	}

	@Override
	public String sendSMSLink(String userId, String factorId) {
		log("sendSMS");
		return getErrorMessageDescription();
	}

	@Override
	public String makePhoneCall(String userId, String factorId) {
		log("makePhoneCall");
		return getErrorMessageDescription();
	}

	@Override
	public String sendHelpDesk(String userId, String factorId) {
		log("sendHelpDesk");
		return getErrorMessageDescription();
	}

	@Override
	public String sendEmail(String userId, String factorId) {
		log("sendEmail");
		return getErrorMessageDescription();
	}

	@Override
	public String sendEmailLink(String userId, String factorId) {
		log("sendEmailLink");
		return getErrorMessageDescription();
	}

	@Override
	public String sendPushOTP(String userId, String factorId) {
		log("sendPushOTP");
		return getErrorMessageDescription();
	}

	/**
	 * Puts the error message in the response status and writes no log entry.
	 */
	@Override
	public AdaptiveAuthResponse queryAdaptiveAuth(String user, String ip) {
		AdaptiveAuthResponse aaResponse = new AdaptiveAuthResponse();
		aaResponse.setStatus( getErrorMessageDescription());
		return aaResponse;
	}

	@Override
	public void swapRealm(String realm) {
		log("swapRealm");
	}

	@Override
	public String updateAccessHistory(String user, String ip) {
		log("updateAccessHistory");
		return getErrorMessageDescription();
	}

	/**
	 * A new empty HashMap is returned on each call, so a caller can add to it without affecting
	 * later calls.
	 */
	@Override
	public Map<String, Object> getUserProperties(String user) {
		log("getUserProperties");
		return new HashMap<String, Object>();
	}

	@Override
	public boolean validateUserPin(String user, String pin) {
		log("validateUserPin");
		return false;
	}

	@Override
	public void updateUserProperties(String userId, Map<String, String> properties) {
		log("updateUserProperties");
	}

	@Override
	public boolean verifyOtp(String user, String otp) {
		log("verifyOtp");
		return false;
	}

	@Override
	public void validateUserYubicoOTPToken(String userId, String token) throws Exception {
		log("validateUserYubicoOTPToken");
		throw new Exception( getErrorMessageDescription() );
	}

	/**
	 * Throws PasswordChangeFailedException rather than a plain Exception, so handlers for that
	 * type see this failure.
	 */
	@Override
	public void changePassword(String userId, String oldPassword, String newPassword) throws Exception {
		log("changePassword");
		throw new PasswordChangeFailedException( getErrorMessageDescription() );
	}

	/**
	 * Returns this only for another NullAuthApiAccess. For example, passing a CIAMAuthApiAccess
	 * returns that accessor. A null argument throws NullPointerException.
	 */
	@Override
	public IAuthAPIAccess challengeWith(IAuthAPIAccess apiAccess) {
	    if(apiAccess.getClass().equals(getClass())){
	        return this;
        }
	    return apiAccess;
	}

	@Override
	public boolean resetUserThrottle(String user){
		return false;
	}

	@Override
	public int getThrottle(String user){
		return 0;
	}

	/**
	 * Unlike the CIAM accessor, this one logs the call even though nothing is sent.
	 */
	@Override
	public void notifyAuthenticationResult(String userId, String result, String mfa) {
		log("notifyAuthenticationResult");
	}

	/**
	 * Logs at error level with a fixed suffix, so each unserved call shows up in the logs.
	 */
	private void log(String description){
		logger.error( description + ">> No valid AuthApiAccess is set" );
	}

	/**
	 * The message text comes from ErrorMessageDescriptionFactory rather than a literal.
	 */
	private String getErrorMessageDescription(){
		return ErrorMessageDescriptionFactory.createSharedSecretOrRealmAreNotDefinedErrorMessage();
	}
}
