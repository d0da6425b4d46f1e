package com.branonor.radius.api.impl;

import com.google.gson.Gson;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.PasswordChangeFailedException;
import com.branonor.radius.api.PasswordExpiredException;
import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.ServerConfig;

import jakarta.ws.rs.core.Cookie;

import java.lang.reflect.Method;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.secureauth.sarestapi.SAAccess;
import org.secureauth.sarestapi.data.Factors;
import org.secureauth.sarestapi.data.PushAcceptStatus;
import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;
import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.data.Response.ResponseObject;
import org.secureauth.sarestapi.data.Response.StatefulResponseObject;
import org.secureauth.sarestapi.data.Response.ThrottleResponse;
import org.secureauth.sarestapi.data.Response.UserProfileResponse;
import org.secureauth.sarestapi.data.UserProfile.NewUserProfile;
import org.secureauth.sarestapi.data.UserProfile.NewUserProfileProperties;
import org.secureauth.sarestapi.exception.SARestAPIException;
import org.secureauth.sarestapi.util.SAFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides method for sending token to user using the SecureAuth IdP server. The class can also
 * authenticate the otp that user entered and verify user password.
 * 
 */
public class IdPAPIAccess implements IAuthAPIAccess {
    
    private static final Logger logger = LoggerFactory.getLogger( IdPAPIAccess.class );

    //OTP value returned by the IdP when no OTP was received
    private static final int OTP_KEY_USED = 0;
    private static final String SYMBOL = "symbol";
    private static final String PUSH = "push";
    private static final String LINK = "link";
    private static final String EMAIL_LINK = "email_link";
    private static final String SMS_LINK = "sms_link";

    private static final String VALID = "valid";

    private static final String SUCCESS = "success";

    private static final String PASSWORD_EXPIRED = "password_expired";

    private static final String PUSH_ACCEPT_STATUS_FOUND ="found";

    private static final String PUSH_ACCEPT_STATUS_EXPIRED ="EXPIRED";

    private static final String PUSH_ACCEPT_STATUS_ACCEPTED ="ACCEPTED";

    private static final String PUSH_ACCEPT_STATUS_PENDING ="PENDING";

    private static final long PUSH_ACCEPT_STATUS_SLEEP_TIME = 2_000;

    private static final int IDP_API_DEFAULT_TIMEOUT_MILLIS = 50_000;

    private static final Cookie NULL_COOKIE = new Cookie("", "") ;

    /*
     SAAccess object sending the request back to the SecureAuth IdP server using the SecureAuth Java SDK
     */
    private SAAccess saAccess;
    private ISessionContext session;

    /*
     IdP URI that returns some "small" response utilized to check if api is up and running
     */
    static final String IDP_PING_URI = "/api/v1/dfp/js";

    private static SSLConnectionSocketFactory ignoreSSLCertSocketFactory;

    static {
        try {
            SSLContext sslContext = SSLContextBuilder
                    .create()
                    .loadTrustMaterial(new TrustStrategy() {
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            return true;
                        }
                    })
                    .build();

            HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
            ignoreSSLCertSocketFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);
        }catch (Exception e){
            logger.error("Error initializing SSL connection: " + e.getMessage());
            logger.trace("Detailed error: ", e);
        }
    }
    
    /**
     * Constructor using an already created SAAccess object.
     *
     */
    public IdPAPIAccess(ISessionContext session, SAAccess saAccess) {
        this.session = session;
        this.saAccess = saAccess;
    }

    /**
     * Constructor.
     * @param endpoint The IdP API endpoint configuration.
     * @param session The session context.
     */
    public IdPAPIAccess(IdPAPIEndpoint endpoint, ISessionContext session) {

        String applianceHost, appliancePort;
        boolean applianceSSL;

        applianceHost = endpoint.getAddress();

        /*
            Extract port from the applianceHost if exists.
         */
        int pos = applianceHost.indexOf(':');
        if (pos != -1 ) {
            appliancePort = applianceHost.substring(pos + 1);
            applianceHost = applianceHost.substring(0, pos);
        } else {
            appliancePort = ServerConfig.getInstance().getServerConfig("idp.port", "443");
        }
        
        applianceSSL = Boolean.valueOf(ServerConfig.getInstance().getServerConfig("idp.apiSSL", "true"));

        String realm = endpoint.getRealm();
        String applicationID = endpoint.getAppId_();
        String applicationKey = endpoint.getAppKey_();
        String baseUrl = endpoint.getUrl();

        // If primary IdP server is down, fail over to backup IdP server.
        // The check is skipped in the OIDC flow.
        if(session.getRadiusClient().getFlow() != AuthFlow.OIDC && !checkApiServerStatus(baseUrl)){
            logger.error("Primary IdP server failed: " + baseUrl + ". Checking failover servers.");
            String backupAddresses = endpoint.getBackupAddress();
            if (backupAddresses != null && (backupAddresses = backupAddresses.trim()).length() > 0) {

                // Split string by comma and trim it.
                String[] backups = backupAddresses.split(",");
                for (int i=0; i<backups.length; i++)
                    backups[i] = backups[i].trim();

                for (int i = 0; i < backups.length; i++) {
                    if(checkApiServerStatus(baseUrl.replace(applianceHost, backups[i]))){
                        logger.info("Falling back to server: " + backups[i]);
                        applianceHost = backups[i];
                        break;
                    } else if (i == backups.length - 1){
                        logger.info("All backup IdP servers failed. Check server status.");
                    }
                }
            }
        }
        
        saAccess = SAFactory.newOf(applianceHost, appliancePort, applianceSSL, areSelfSignedCertificatesAllowed(applianceHost),
                realm, applicationID, applicationKey, session.getTransactionId(),
                ServerConfig.getInstance().obtainConfiguredIdpApiTimeoutOrDefault(IDP_API_DEFAULT_TIMEOUT_MILLIS));
                
        this.session = session;
    }

    private boolean areSelfSignedCertificatesAllowed(String targetHost) {
        return selfSignedCertificatesAllowedFor(targetHost);
    }

    private static boolean selfSignedCertificatesAllowedFor(String targetHost) {
        final boolean loopback = "localhost".equalsIgnoreCase(targetHost) || "127.0.0.1".equals(targetHost);
        if(!loopback) {
            return Boolean.parseBoolean(ServerConfig.getInstance().getServerConfig("idp.allowSelfSignedCerts", "false"));
        }
        return true;
    }

    /**
     * Ping IdP API server with a lightweight call to check whether the server is up and running.
     * @param urlBase 'url' in Application properties.
     * @return true if IdP API server is up and running. Else false.
     */
    static boolean checkApiServerStatus(String urlBase){
        try (CloseableHttpResponse pingResp = statusCheckClientBuilder(urlBase)
                    .build()
                    .execute(new HttpGet(urlBase + IDP_PING_URI))) {
            if (pingResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK &&
                    EntityUtils.toString(pingResp.getEntity()).contains("\"src\":")) {
                return true;
            }
        }catch (Exception e) {
            logger.error("Server status check failed" + e);
        }
        return false;
    }

    private static HttpClientBuilder statusCheckClientBuilder(String urlBase) {
        HttpClientBuilder builder = HttpClients.custom();
        if (ignoreSSLCertSocketFactory != null && selfSignedCertificatesAllowedFor(URI.create(urlBase).getHost())) {
            builder.setSSLSocketFactory(ignoreSSLCertSocketFactory);
        }
        return builder;
    }

    /** Call validate password method in SecureAuth IdP server to verify the password of a user.
     *
     * @param request The validate user password request.
     * @throws Exception If user password invalid or server failed.
     */
    public void validateUserPassword( ValidateUserPasswordRequest request) throws Exception {
        BaseResponse respObj = this.saAccess.validateUserPassword( request.userId(), request.password(), request.enduserIp());

        if(respObj != null) {

            if( VALID.equals( respObj.getStatus()) ) {
                //password validated successfully.
                return;
            }

            //password validation failed
            logger.info("Password authentication failed: " + respObj.getStatus() + "User: " + request.userId() + "; message: " + respObj.getMessage());

            throw new Exception("");

        } else {
            throw new Exception("Validate user password API invocation failed");

        }
    }

    /** Call validate oath method in SecureAuth IdP server to verify oath of a user.
     *
     * @param userid Username.
     * @param oath Oath password.
     * @param factorId SecureAuth IdP factor id.
     * @return Error string if failed. Null if successful.
     */
    public String validateUserOath(String userid, String oath, String factorId) {
        String errorMessage;

        BaseResponse respObj = this.saAccess.validateOath( userid, oath, factorId );

        if(respObj != null) {
            if( VALID.equals( respObj.getStatus()) == false ) {
                errorMessage = "Invalid Oath value. status: " + respObj.getStatus() + "; message: " + respObj.getMessage();
            } else {
                errorMessage = null;
            }
            
        } else {
            errorMessage = "Validate user Oath API invocation failed";
        }

        return errorMessage;
    }

    /* Call SendSMS method in SecureAuth IdP server to send SMS to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendSMS(String userId, String factorId) {
        ResponseObject otpResp = this.saAccess.deliverOTPBySMS(userId, factorId);
        String errorMessage = "ERROR: SMS API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call SendLink method in SecureAuth IdP server to send SMS to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendSMSLink(String userId, String factorId) {
        StatefulResponseObject otpResp = this.saAccess.smsLink(userId, factorId);
        String errorMessage = "ERROR: SMS link API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call DoVoice method in SecureAuth IdP server to send Voice to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String makePhoneCall(String userId, String factorId) {
        ResponseObject otpResp = this.saAccess.deliverOTPByPhone(userId, factorId);
        String errorMessage = "ERROR: Voice API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call DoHelpDesk method in SecureAuth IdP server to send Help Desk code to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendHelpDesk(String userId, String factorId) {
        ResponseObject otpResp = this.saAccess.deliverOTPByHelpDesk(userId, factorId);
        String errorMessage = "ERROR: Help Desk API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call DoEmail method in SecureAuth IdP server to send Email to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendEmail(String userId, String factorId) {
        ResponseObject otpResp = this.saAccess.deliverOTPByEmail(userId, factorId);
        String errorMessage = "ERROR: Email API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call EmailLink method in SecureAuth IdP server to send Email to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendEmailLink(String userId, String factorId) {
        StatefulResponseObject otpResp = this.saAccess.emailLink(userId, factorId);
        String errorMessage = "ERROR: Email link API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    /* Call push OTP method in SecureAuth IdP server to send a push OTP to a user.
     *
     * @param userId Username to validate.
     * @param factorId SecureAuth IdP factor id.
     * @return If successful, returns OTP. Else returns error string starting from "ERROR: ".
     */
    public String sendPushOTP(String userId, String factorId) {
        ResponseObject otpResp = this.saAccess.deliverOTPByPush(userId, factorId);
        String errorMessage = "ERROR: PUSH OTP API call failed. Status - "+otpResp.getStatus()+"; Message - "+otpResp.getMessage();

        return checkValidResponse(otpResp, errorMessage);
    }

    private <T extends ResponseObject> String checkValidResponse(T otpResp, String errorMessage){
        checkReceptionOfOTP( otpResp );
        
        if( VALID.equals( otpResp.getStatus())) {
            return String.valueOf( otpResp.getOtp() );
            
        } else {
            return errorMessage;
        }
    }

    /**
     * Query IdP API for adaptive authentication for given user and IP.
     *
     * @param user Username to validate.
     * @param ip End-user IP address.
     * @return Adaptive authentication response received from IdP.
     */
    public AdaptiveAuthResponse queryAdaptiveAuth(String user, String ip){
        return saAccess.adaptiveAuthQuery(user, ip);
    }

    /**
     * Use another realm for API calls going forward.
     *
     * @param realmToSwap Realm to swap.
     */
    public void swapRealm(String realmToSwap){
        saAccess.swapRealm(realmToSwap);
    }

    /**
     * Update user access history in the IdP server.
     *
     * @param user User name of user to update the access history.
     * @param ip IP address to update the access history.
     * @return User access history update status.
     */
    public String updateAccessHistory(String user, String ip){
        ResponseObject resp = this.saAccess.updateAccessHistory( user, ip );
        String status = resp.getStatus();

        if(!VALID.equals(status)){
            logger.error("Failed to update user access history. API resonse: " + resp.toString());
        }

        return status;
    }

    /**
     * Get user properties.
     *
     * @param user Username to validate.
     * @return User properties map.
     * @throws IdPAPIException If the IdP API returned no user profile.
     */
    public Map<String, Object> getUserProperties(String user) throws IdPAPIException {

        UserProfileResponse userProfileResponse;
        //pass the user id either as URL component or as query parameter, depending on configuration
        if(ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(user)){
            userProfileResponse = saAccess.getUserProfile(user);
        }else{
            userProfileResponse = saAccess.getUserProfileQP(user);
        }

        if(userProfileResponse == null){
            throw new IdPAPIException("Exception occurred executing REST query");
        }

        //Map the response object into a simple map data structure
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(userProfileResponse), Map.class);
    }

    /**
     * Validate the user's PIN against the IdP server.
     *
     * @param user User name.
     * @param pin PIN.
     * @return TRUE if the PIN is valid. FALSE otherwise.
     */
    public boolean validateUserPin(String user, String pin){
        BaseResponse resp = saAccess.validateUserPin(user, pin);
        String status = resp.getStatus();

        if(!VALID.equals(status)){
            logger.info("Failed to validate user pin. API response: " + resp.toString());
            return false;
        }

        return true;
    }

    /**
     * Validates a user-entered YubicoOTP token.
     * @param userId
     * @param token
     * @throws Exception If the token is not valid.
     */
    public void validateUserYubicoOTPToken(String userId, String token) throws Exception {
        ResponseObject resp = this.saAccess.validateUserYubicoOTPToken(userId, token);
            
        logger.debug("Validate YubicoOTP token api response is " + resp.toString());
            
        String status = resp.getStatus();
        if( !VALID.equals(status) ){
            logger.error("Yubico OTP fails. Ensure that: a) Yubico OTP is provisioned for the user: " + userId
                    + ", b) Yubico OTP is configured for the IdP realm, c) Ensure the OTP is not wrong.");
            throw new Exception( resp.getMessage() );
        } else {
              logger.info("Yubico OTP token is valid.");
        }
    }

    /**
     * Calls the approritate change password endpoint on the IdP client api.
     *
     * @param userId The user identifier for whicn a password change is being requested
     * @param oldPassword The user's old password
     * @param newPassword The user's new password
     * @throws PasswordChangeFailedException
     */
    public void changePassword(String userId, String oldPassword, String newPassword) throws PasswordChangeFailedException {
        ResponseObject resp;

        //change password api invoke with URL component or with QP
        if(ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(userId)){
            resp = saAccess.passwordChange(userId, oldPassword, newPassword);
        }else{
            resp = saAccess.passwordChangeQP(userId, oldPassword, newPassword);
        }

        if( SUCCESS.equalsIgnoreCase( resp.getStatus() ) ) {
            logger.info("The password was changed.");

        } else {
            logger.info("The password cannot be changed : " + resp.getMessage() );
            throw new PasswordChangeFailedException( resp.getMessage() );
        }
    }

    @Override
    public IAuthAPIAccess challengeWith(IAuthAPIAccess anotherAuthAPIAccess) {
        if (anotherAuthAPIAccess.getClass().equals(this.getClass())) {
            return this;
        }
        return anotherAuthAPIAccess.challengeWith(this);
    }

    @Override
    public boolean resetUserThrottle( String userId ) {
        ThrottleResponse respObj;
        try{
            if(ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(userId)){
                respObj = saAccess.resetThrottleReq( userId );
            }
            else{
                respObj = saAccess.resetThrottleReqQP( userId );
            }
            if( respObj == null || !PUSH_ACCEPT_STATUS_FOUND.equals( respObj.getStatus() ) ){
                return false;
            }
        }
        catch(SARestAPIException e){
            logger.error("Error while trying to reset throttle for user: " + userId);
            logger.debug(e.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public int getThrottle(String userId) {
        try {
            ThrottleResponse respObj;
            if (ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(userId)) {
                respObj = saAccess.getThrottleReq(userId);
            }else{
                respObj = saAccess.getThrottleReqQP(userId);
            }
            if (respObj != null && PUSH_ACCEPT_STATUS_FOUND.equals(respObj.getStatus())) {
                return Integer.parseInt(respObj.getCount());
            }
        } catch (SARestAPIException e) {
            logger.error("Error while trying to get throttle for user: " + userId);
            logger.debug(e.getMessage());
        }
        return  0;
    }

    /**
     * Update user profile properties in IdP.
     *
     * @param userId User ID
     * @param properties Property name-value map for updating. Note that if the property name is not found, it will be skipped.
     */
    @Override
    public void updateUserProperties( String userId, Map<String, String> properties ){
        NewUserProfile newUserProfile = new NewUserProfile();
        newUserProfile.setUserId( userId );
        final NewUserProfileProperties newUserProfileProperties = new NewUserProfileProperties();

        properties.keySet().forEach( key -> fill( newUserProfileProperties, key, properties.get( key ) ));

        newUserProfile.setProperties( newUserProfileProperties );

        try{
            ResponseObject resp;
            if(ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(userId)){
                resp = saAccess.updateUser( userId, newUserProfile );
            }
            else{
                resp = saAccess.updateUserQP( userId, newUserProfile );
            }

            if( SUCCESS.equals( resp.getStatus() ) == false ){
                logger.error( "Update user access history error : " + resp.toString() );
            }
        }
        catch( Exception exc ){
            logger.error( "Update user access history error", exc );
        }
    }
    
    private static void fill( final NewUserProfileProperties newUserProfileProperties, final String propertyName, final String propertyValue ){
        
        try {
            
            final Method setProperty = NewUserProfileProperties.class.getMethod( "set" + StringUtils.capitalize( propertyName ), String.class); 
            setProperty.invoke( newUserProfileProperties, propertyValue );
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch( Exception exc ){
            
            logger.warn( "UpdateUserProperties : The property "+propertyName+ " is not valid and will be ignored so your second factor settings will also be ignored. All second factors will be displayed.");
        }
    }

    /**
     * Get the second factors
     * @param userId
     * @return The second factors available to the user.
     */
    @Override
    public FactorsResponse getSecondFactors(String userId) throws PasswordExpiredException {
        org.secureauth.sarestapi.data.Response.FactorsResponse factorsResponse;

        if(ServerConfig.getInstance().userIdMustBeUsedAsURLComponent(userId)) {
            if (ServerConfig.getInstance().isPreferredMFAEnabled()) {
                logger.info("Preferred MFA: Hit /v3/factors as property enabled.preferred.mfa is set to true.");
                factorsResponse = saAccess.factorsByUserV3(userId);
                if("not_found".equalsIgnoreCase(factorsResponse.getStatus())){
                    logger.info("Preferred MFA: /v3/factors did not exist. Fallbacking to /v1/factors");
                    factorsResponse = saAccess.factorsByUser(userId);
                }
            } else {
                factorsResponse = saAccess.factorsByUser(userId);
            }
        }else{
            if (ServerConfig.getInstance().isPreferredMFAEnabled()) {
                logger.info("Hit /v3/factor (with QP) s as property enabled.preferred.mfa is set to true.");
                factorsResponse = saAccess.factorsByUserQPV3(userId);
                if("not_found".equalsIgnoreCase(factorsResponse.getStatus())){
                    logger.info("Preferred MFA: /v3/factors did not exist. Fallbacking to /v1/factors");
                    factorsResponse = saAccess.factorsByUserQP(userId);
                }
            } else {
                factorsResponse = saAccess.factorsByUserQP(userId);
            }
        }

        if( PASSWORD_EXPIRED.equals( factorsResponse.getStatus() ) ) {
            throw new PasswordExpiredException();
        }

        return new FactorsResponse(factorsResponse.getStatus(), factorsResponse.getMessage(),
                factorsResponse.getUser_id(), getFactors( factorsResponse.getFactors() ),
                factorsResponse.getPreferredMfa());
    }

    private static List<FactorInfo> getFactors( ArrayList<Factors> factors ) {
        final List<FactorInfo> fs = new ArrayList<>();
        for ( Factors f : factors) {
            fs.add( getFactorInfo( f ) );
        }
        return fs;
    }
    
    private static FactorInfo getFactorInfo(final Factors f) {
        return new FactorInfo( f.getType(), f.getId(), f.getValue(), f.getCapabilities(), f.getBiometricTypes() );
    }

    /**
     * Sends a push-to-accept request to the user and waits for the result.
     * @param userId The user name.
     * @param factor_id The chosen factor.
     * @param endUserIP The user's IP address.
     * @throws IdPAPIException
     */
    @Override
    public void performOutOfBandAuth(String userId, String factor_id, String endUserIP) throws IdPAPIException {
        session.toWaitStep();

        StatefulResponseObject resp;

        try {
            resp = saAccess.sendPushToAcceptReqStateful( userId, factor_id, endUserIP, null, null);
        } catch (Exception exception) {
            throw new IdPAPIException(exception.getMessage());
        }

        setupSessionIfResponseIsValid(resp);

        validateOutOfBandAuth( userId, resp.getReference_id(), resp.getSessionAffinityCookie() );
    }

    /**
     * Sends an email or SMS link to the user and waits for the result.
     * @param userId The user name.
     * @param factor_id The chosen factor.
     * @param type The link type, email_link or sms_link.
     * @throws IdPAPIException
     */
    @Override
    public void performOutOfBandAuthLink(String userId, String factor_id, String type) throws IdPAPIException {
        session.toWaitStep();

        StatefulResponseObject resp;

        try {
            if (type.equalsIgnoreCase(EMAIL_LINK)) {
                resp = saAccess.emailLink( userId, factor_id);
            } else if (type.equalsIgnoreCase(SMS_LINK)) {
                resp = saAccess.smsLink( userId, factor_id);
            } else {
                throw new Exception("Link type: " + type + "isn't available.");
            }
        } catch (Exception exception) {
            throw new IdPAPIException(exception.getMessage());
        }

        setupSessionIfResponseIsValid(resp);

        validateOutOfBandAuth(userId, resp.getReference_id(), resp.getSessionAffinityCookie(), LINK);
    }

    private void setupSessionIfResponseIsValid(StatefulResponseObject resp) throws IdPAPIException {
        if( !VALID.equals(resp.getStatus()) ) {
            session.toFailedStep();

            String errorMsg = "Request delivery failed with message: " + resp.getMessage();
            logger.info(errorMsg);
            throw new IdPAPIException(errorMsg);
        }

        session.setSessionAffinityCookie(resp.getSessionAffinityCookie());
    }

    private void validateOutOfBandAuth( String userId, String referenceId, Cookie sessionAffinityCookie) throws IdPAPIException {
        validateOutOfBandAuth(userId, referenceId, sessionAffinityCookie, PUSH);
    }

    private void validateOutOfBandAuth( String userId, String referenceId, Cookie sessionAffinityCookie, String callType) throws IdPAPIException {
        PushAcceptStatus status = retrieveStatus( referenceId, sessionAffinityCookie, callType );

        if(!isPushAcceptStatusOk(status)) {
            if(PUSH_ACCEPT_STATUS_EXPIRED.equalsIgnoreCase(status.getMessage())){
                session.toSelectTypeStep();
                return;
            }
            session.toFailedStep();

            String errorMsg = "Failed with status: " + status.getStatus() + "; message: " + status.getMessage();
            logger.info( callType + " To Accept failed for user: " + userId + ". " +  errorMsg );
            throw new IdPAPIException(errorMsg);
        }

        boolean resetCounterOkay = this.resetUserThrottle( userId );

        if( !resetCounterOkay ){
            logger.error( "Cannot reset throttle " + "User: " + userId + " not found - ID: " + referenceId );
        }
    }

    /**
     * Creates Symbol PushToAccept and sends it to the user.
     * @param userId The user name.
     * @param factor_id The chosen factor.
     * @param endUserIP  The user's IP address.
     */
    public FactorsResponse getSymbolPushToAccept(String userId, String factor_id, String endUserIP) throws IdPAPIException {
        session.toWaitStep();

        StatefulResponseObject resp;

        try {
            resp = saAccess.sendPushToAcceptSymbolReqStateful(userId, factor_id, endUserIP, null, null);
            
            return new FactorsResponse( 
                  resp.getStatus()
                , resp.getMessage()
                , resp.getUser_id()
                , Collections.emptyList()
                , resp.getSymbol()
                , resp.getReference_id()
                , resp.getSessionAffinityCookie() 
            );
        } catch (Exception e) {
            logger.info( "Push to accept exception", e );
            throw new IdPAPIException("Failed with exception: " + e);
        }
    }

    /**
     * Check the status of the Symbol PushToAccept that was created previously.
     * @param userId The name of the user.
     * @param refId The push notification ID.
     * @return true, if push accept status is found and accepted. False, otherwise.
     */
    public boolean isValidSymbolPushToAccept(String userId, String refId) {
        return isValidSymbolPushToAccept(userId, refId, NULL_COOKIE);
    }

    /**
     * Check the status of the Symbol PushToAccept that was created previously.
     * @param userId The name of the user.
     * @param refId The push notification ID.
     * @return true, if push accept status is found and accepted. False, otherwise.
     */
    public boolean isValidSymbolPushToAccept(String userId, String refId, Cookie sessionAffinityCookie) {
        PushAcceptStatus status = retrieveStatus( refId, sessionAffinityCookie, PUSH );

        if(PUSH_ACCEPT_STATUS_FOUND.equals(status.getStatus()) && PUSH_ACCEPT_STATUS_ACCEPTED.equals(status.getMessage()) ){
            return true;
        }

        if(PUSH_ACCEPT_STATUS_EXPIRED.equalsIgnoreCase(status.getMessage())){
            session.toSelectTypeStep();
        } else {
            session.toFailedStep();
        }
        logger.info("Push To Accept failed for user: " + userId + ". " +  status.getMessage());

        return false;
    }

    /**
     * Creates biometric-based push verification and sends it to the user's mobile device.
     * @param biometricType The biometric type, such as face or fingerprint.
     * @param userId The user name.
     * @param deviceId The device ID.
     * @param endUserIP The end-user IP address.
     */
    @Override
    public void performOutOfBandBiometricAuth(String biometricType, String userId, String deviceId, String endUserIP) {
        session.toWaitStep();

        StatefulResponseObject resp;

        try {
            resp = saAccess.sendPushBiometricReqStateful( biometricType, userId, deviceId, endUserIP, null, null);
        } catch (Throwable t) {
            logger.info("Push to accept exception", t);
            throw new RuntimeException("Failed with exception: " + t);
        }

        if( !VALID.equals(resp.getStatus()) ) {
            session.toFailedStep();

            String errorMsg = "Request delivery failed with message: " + resp.getMessage();
            logger.info(errorMsg);
            throw new RuntimeException(errorMsg);
        }

        PushAcceptStatus status = retrieveStatus( resp.getReference_id(), resp.getSessionAffinityCookie(), PUSH );

        if(!isPushAcceptStatusOk(status)) {
            if(PUSH_ACCEPT_STATUS_EXPIRED.equalsIgnoreCase(status.getMessage())){
                session.toSelectTypeStep();
                return;
            }
            session.toFailedStep();

            String errorMsg = "Failed with status: " + status.getStatus() + "; message: " + status.getMessage();
            logger.info("Push To Accept failed for user: " + userId + ". " +  errorMsg );
            throw new RuntimeException(errorMsg);
        }
    }

    @Override
    public boolean verifyOtp(String userId, String otp) {
        return false;
    }

    @Override
    public void notifyAuthenticationResult(String userId, String result, String mfa) {
        String regMethod = "NONE";
        if (mfa != null && !mfa.isEmpty()) {
            regMethod = MFA_TO_REGMETHOD.getOrDefault(mfa, "OTHER");
        }
        BaseResponse response = saAccess.notifyAuthenticated(userId, result, regMethod);
        if (!VALID.equalsIgnoreCase(response.getStatus()))
            logger.trace("This transaction was not sent to SecureAuth IdP: Status [" + result + "] and registration method [" + regMethod + "] for the user [" + userId + "]. " +
                    "Details: " + response.getMessage() + "\n " +
                    "Transactional logging is supported in SecureAuth Identity Platform v20.06+.");
    }

    private void checkReceptionOfOTP(ResponseObject otpResp) {
        if ( OTP_KEY_USED == otpResp.getOtp() ) {
            logger.error("To avoid errors with 2FA passcode methods, ensure that the following line is removed from the SecureAuth Identity Platform Web Config file in the appSettings section: <add key=\"OTPFieldMapping\" value=\"<SecureAuth IdP Profile Property>\" />");
        }
    }

    private boolean isPushAcceptStatusOk(PushAcceptStatus status) {
        return PUSH_ACCEPT_STATUS_FOUND.equalsIgnoreCase(status.getStatus())
                && PUSH_ACCEPT_STATUS_ACCEPTED.equalsIgnoreCase(status.getMessage());
    }

    private PushAcceptStatus retrieveStatus(String referenceId, Cookie sessionAffinityCookie, String type) {
        PushAcceptStatus status;
        final Instant start = Instant.now();
        final long oobTimeout = ServerConfig.getInstance().getRadiusSessionOutOfBandTimeoutInSeconds();

        do {
            try {
                Thread.sleep( PUSH_ACCEPT_STATUS_SLEEP_TIME );
            } catch (InterruptedException e) {
                logger.trace(e.toString());
                Thread.currentThread().interrupt();
                return createExpiredPushAcceptStatusWithMessage(PUSH_ACCEPT_STATUS_EXPIRED);
            }

            Instant finish = Instant.now();
            long timeElapsed = Duration.between(start, finish).toSeconds();
            if (oobTimeout > 0 && timeElapsed >= oobTimeout) {
                logger.info("Out Of Band expired, returning to second factor list.");
                return  createExpiredPushAcceptStatusWithMessage(PUSH_ACCEPT_STATUS_EXPIRED);
            }

            if(session.isInvalid()){
                logger.trace("Session is not valid anymore. Retrieve push status is aborted.");
                return  createExpiredPushAcceptStatusWithMessage("Session is expired.");
            }

            try{
                if(sessionAffinityCookie.getValue() == null || sessionAffinityCookie.getValue().isEmpty()){
                    logger.trace("Identity Platform hybrid deployments can ignore this message. " +
                            "SecureAuth RADIUS Server requires INGRESSCOOKIE for push notifications to work " +
                            "with the Identity Platform cloud model. " +
                            "The Identity Platform did not send INGRESSCOOKIE. " +
                            "Contact the Identity Platform admin to check the Identity Platform cloud installation and configuration.");
                }
                if (type.equals(PUSH)) {
                    status = saAccess.queryPushAcceptStatusStateful( referenceId, sessionAffinityCookie );
                } else if (type.equals(LINK)) {
                    status = saAccess.verifyLinkToAcceptStatus(referenceId, sessionAffinityCookie);
                } else {
                    status = createExpiredPushAcceptStatusWithMessage("Query type undefined.");
                }
            } catch(Exception exc) {
                logger.error("Internal error querying push status with id " + referenceId);
                status =  createExpiredPushAcceptStatusWithMessage("Internal error querying push status.");
            }

            logger.trace(status.toString());
        } while( PUSH_ACCEPT_STATUS_PENDING.equals(status.getMessage() ) );

        return status;
    }

    private PushAcceptStatus createExpiredPushAcceptStatusWithMessage(String message) {
        PushAcceptStatus status = new PushAcceptStatus();
        status.setMessage(message);
        status.setStatus(PUSH_ACCEPT_STATUS_EXPIRED);
        return status;
    }

    private static final Map<String, String> MFA_TO_REGMETHOD;

    static {

        MFA_TO_REGMETHOD = new HashMap<>();

        MFA_TO_REGMETHOD.put("email", "EMAIL");
        MFA_TO_REGMETHOD.put("push_accept", "PUSHACCEPT");
        MFA_TO_REGMETHOD.put("help_desk", "HELP");
        MFA_TO_REGMETHOD.put("call", "PHONE");
        MFA_TO_REGMETHOD.put("sms", "SMS");
        MFA_TO_REGMETHOD.put("pin", "PIN");
        MFA_TO_REGMETHOD.put("oath", "OATH");
        MFA_TO_REGMETHOD.put("push", "PUSHNOTIFICATION");
        MFA_TO_REGMETHOD.put("yubikey", "YUBIKEY");
        MFA_TO_REGMETHOD.put("otp", "VALIDATEOTP");

        MFA_TO_REGMETHOD.put("push_accept_symbol", "SYMBOL2ACCEPT");
        MFA_TO_REGMETHOD.put("biometric", "BIOMETRIC2ACCEPT");
        MFA_TO_REGMETHOD.put("face", "BIOMETRIC2ACCEPT");
        MFA_TO_REGMETHOD.put("fingerprint", "BIOMETRIC2ACCEPT");
        MFA_TO_REGMETHOD.put("sms_link", "SMSLINK");
        MFA_TO_REGMETHOD.put("email_link", "EMAILLINK");
    }
}
