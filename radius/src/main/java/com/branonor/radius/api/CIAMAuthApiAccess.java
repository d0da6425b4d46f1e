/*
 * Adapts a CIAM tenant's RADIUS session API to IAuthAPIAccess. Its IAuthAPIAccess methods do no
 * remote work: they log, return a fixed message or an empty, false or zero value, or throw. The
 * working path is the session flow. createRadiusSession opens a session through the generated
 * RadiusApi, and the submit, select, checkStatus and cancelSession methods pass a session id and
 * state to the matching operation. The endpoint constructor builds one TLS-configured HttpClient
 * builder that serves both the token request and the ApiClient, and requestAccessToken caches a
 * bearer token in fields and installs it on the ApiClient.
 */
package com.branonor.radius.api;

import com.branonor.radius.core.CIAMEndpoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import jakarta.ws.rs.core.Cookie;

import org.secureauth.ciam.api.RadiusApi;
import org.secureauth.ciam.client.ApiClient;
import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusCreateSessionRequest;
import org.secureauth.ciam.model.RadiusOTPRequest;
import org.secureauth.ciam.model.RadiusPasswordRequest;
import org.secureauth.ciam.model.RadiusSelectIDPRequest;
import org.secureauth.ciam.model.RadiusSelectMethodRequest;
import org.secureauth.ciam.model.RadiusSessionResponse;
import org.secureauth.ciam.model.RadiusTOTPRequest;
import org.secureauth.sarestapi.data.Response.AdaptiveAuthResponse;
import org.secureauth.sarestapi.data.SABaseURL;
import org.secureauth.sarestapi.ssl.SATrustManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIAMAuthApiAccess implements IAuthAPIAccess {
    private static final Logger logger = LoggerFactory.getLogger(CIAMAuthApiAccess.class);
    /**
     * Built in configureApiClient. requestAccessToken later installs the bearer header on it, and
     * setApiTimeouts rewrites its timeouts.
     */
    private ApiClient apiClient;
    /**
     * Generated client that each RADIUS session method delegates to; it wraps apiClient unless it
     * was injected directly.
     */
    private RadiusApi radiusApi;
    private ISessionContext sessionContext;
    private CIAMEndpoint endpoint;
    /**
     * Used only for the token request, and built from the same builder that is handed to
     * apiClient, so it has the same TLS context and connect timeout.
     */
    private HttpClient httpClient;
    private String accessToken;
    /**
     * While accessToken is still null, this start value makes the first requestAccessToken call
     * fetch a token.
     */
    private Instant accessTokenExpiry = Instant.MIN;
    /**
     * Both values are in seconds: the endpoint constructors connect with 10 and read with 20.
     */
    private static final Integer DEFAULT_CONNECTION_TIMEOUT = 10;
    private static final Integer DEFAULT_READ_TIMEOUT = 20;


    /**
     * Leaves every instance field but the expiry unset, so only methods that need no client or
     * endpoint can run, such as challengeWith and the fixed-result ones.
     */
    public CIAMAuthApiAccess() { }

    /**
     * Leaves apiClient null, so the timeouts that createRadiusSession sets from the response fail
     * inside setApiTimeouts, where the error is caught and only logged at debug level.
     */
    public CIAMAuthApiAccess(RadiusApi radiusApi){
        this.radiusApi = radiusApi;
    }

    public CIAMAuthApiAccess(CIAMEndpoint ep, ISessionContext sessionContext, Properties properties){
        this(ep, sessionContext);
    }

    /**
     * configureApiClient can throw IllegalStateException, in which case no instance is produced.
     */
    public CIAMAuthApiAccess(CIAMEndpoint ep, ISessionContext sessionContext){
        this.sessionContext = sessionContext;
        this.endpoint = ep;
        configureApiClient(ep);
    }

    /**
     * The single ip argument is sent as both the client IP and the NAS IP of the new session.
     */
    public RadiusCreateSessionRequest createSessionRequestBody(String username, String ip, String protocol) {
        RadiusCreateSessionRequest body = new RadiusCreateSessionRequest();
        body.clientIp(ip);
        body.identifier(username);
        body.nasIp( ip );
        body.protocol(protocol);
        return body;
    }

    private void configureApiClient(CIAMEndpoint ep){
        configureApiClient(ep, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT, true);
    }

    /**
     * This overload is called only through the one-argument overload, so TLS verification is on
     * and the timeouts are 10 s to connect and 20 s to read.
     */
    private void configureApiClient(CIAMEndpoint ep, Integer connTimeout, Integer readTimeout, Boolean sslVerify) {
        // The trust managers for the TLS context below are created from this base URL object.
        SABaseURL baseUrl = new SABaseURL( ep.getAddress(), ep.getPort().toString(), sslVerify, true);
        // Tenant and workspace form the base path. For example, tenant t1 and workspace w1 give
        // /t1/w1.
        String path = String.format("/%s/%s", ep.getTenant(), ep.getWorkspace());
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init( null, SATrustManagerFactory.createTrustsManagersFor(baseUrl) , new SecureRandom());

            // The builder itself is kept and handed to apiClient below, as well as being built
            // into httpClient for the token call.
            HttpClient.Builder httpBuilder = HttpClient.newBuilder().sslContext( sslContext ).connectTimeout( Duration.ofSeconds( connTimeout ));
            httpClient = httpBuilder.build();
            apiClient = new ApiClient();
            apiClient.setHttpClientBuilder( httpBuilder );
            apiClient.setScheme("https");
            apiClient.setHost(ep.getAddress());
            apiClient.setPort(ep.getPort());
            apiClient.setBasePath(path);

            apiClient.setReadTimeout( Duration.ofSeconds( readTimeout ));
            radiusApi = new RadiusApi(apiClient);
        } catch (Exception e) {
            logger.error("Error configuring CIAM api client", e);
            throw new IllegalStateException("Failed to configure CIAM API client", e);
        }
    }


    /**
     * Always throws, so a password check through this accessor never succeeds.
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
     * Reports the error through the response status and, unlike the surrounding methods, writes no
     * log entry.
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

    @Override
    public void changePassword(String userId, String oldPassword, String newPassword) throws Exception {
        log("changePassword");
        throw new PasswordChangeFailedException( getErrorMessageDescription() );
    }

    @Override
    public IAuthAPIAccess challengeWith(IAuthAPIAccess apiAccess) {
        // Keeps this instance only when the argument has the same runtime class; otherwise the
        // argument wins. For example, a NullAuthApiAccess argument is returned as is. A null
        // argument throws NullPointerException.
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

    @Override
    public void notifyAuthenticationResult(String userId, String result, String mfa) { }


    /**
     * Fetches a client-credentials token from the endpoint when none is held or it has expired;
     * every later API call carries it as bearer token.
     */
    public void requestAccessToken() throws ApiException {
        // A cached token is reused until its expiry instant; at or after that instant a new one is
        // fetched. The endpoint, httpClient and apiClient fields must all be set, so this needs
        // the endpoint constructor.
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiry)) {
            return;
        }
        // Client id and secret are URL-encoded into a client_credentials form body, and the token
        // URL is the endpoint URL plus /oauth2/token.
        String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(endpoint.getClientId(), StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(String.valueOf(endpoint.getRawClientSecret()), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint.getUrl() + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 fails, including other 2xx codes.
            if (response.statusCode() != 200) {
                throw new ApiException("CIAM token request failed with status " + response.statusCode());
            }
            JsonObject token = JsonParser.parseString(response.body()).getAsJsonObject();
            // If the body has no access_token, get returns null, and the resulting
            // NullPointerException surfaces as an ApiException from the second catch.
            accessToken = token.get("access_token").getAsString();
            // expires_in counts seconds. A value of 3600 keeps the token for an hour, while a
            // missing value sets the expiry to now, so the next call fetches again.
            accessTokenExpiry = Instant.now().plusSeconds(token.has("expires_in") ? token.get("expires_in").getAsLong() : 0);
            // The lambda reads the accessToken field at each request, so a refreshed token is used
            // without installing it again. Nothing else in this class adds an Authorization
            // header, so RADIUS calls made before this point go without one.
            apiClient.setRequestInterceptor(builder -> builder.header("Authorization", "Bearer " + accessToken));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("CIAM token request failed: " + e.getMessage());
        }
    }

    public RadiusSessionResponse createRadiusSession(String username, String ip, String protocol) throws ApiException {
        RadiusSessionResponse response = radiusApi.createRadiusSession( createSessionRequestBody(username, ip, protocol));
        // Timeouts are taken from this first response's challenge before it is returned.
        setApiTimeouts(response);

        return response;
    }

    /**
     * The poll timeout becomes the connect timeout and the poll interval becomes the read timeout.
     * A response with no challenge, or a null value, throws inside the try; that is logged at
     * debug level only, and the previous timeouts stay in place.
     */
    private void setApiTimeouts(RadiusSessionResponse response) {
        try {
            apiClient.setConnectTimeout( Duration.ofSeconds(response.getChallenge().getPollTimeoutSeconds()));
            apiClient.setReadTimeout( Duration.ofSeconds(response.getChallenge().getPollIntervalSeconds()));
        }catch (Exception e){
            logger.debug("Error reading timeout from CIAM API");
        }
    }

    /**
     * This and the following session methods each build one request model and return the updated
     * session response from RadiusApi; ApiException from the call passes through.
     */
    public RadiusSessionResponse submitRadiusTOTP(String sessionId, String state, String code) throws ApiException {
        RadiusTOTPRequest totpRequest = new RadiusTOTPRequest();
        totpRequest.setCode(code);
        return radiusApi.submitRadiusTOTP(sessionId, state, totpRequest);
    }

    public RadiusSessionResponse submitRadiusOTP(String sessionId, String state, String code) throws ApiException {
        RadiusOTPRequest otpRequest =new RadiusOTPRequest();
        otpRequest.setCode(code);
        return radiusApi.submitRadiusOTP(sessionId, state, otpRequest);
    }

    public RadiusSessionResponse submitRadiusPassword(String sessionId, String state, String password) throws ApiException {
        RadiusPasswordRequest passwordRequest =new RadiusPasswordRequest();
        passwordRequest.setPassword(password);
        return radiusApi.submitRadiusPassword(sessionId, state, passwordRequest);
    }

    public RadiusSessionResponse selectIdp(String sessionId, String state, String idpID) throws ApiException {
        RadiusSelectIDPRequest selectionRequest =new RadiusSelectIDPRequest();
        selectionRequest.setIdpId(idpID);
        return radiusApi.selectRadiusIDP(sessionId, state, selectionRequest);
    }

    public RadiusSessionResponse selectMethod(String sessionId, String state, String methodId) throws ApiException {
        RadiusSelectMethodRequest selectionRequest =new RadiusSelectMethodRequest();
        selectionRequest.setMethodId(methodId);
        return radiusApi.selectRadiusMethod(sessionId, state, selectionRequest);
    }

    public RadiusSessionResponse cancelSession(String sessionId, String state) throws ApiException {
        return radiusApi.cancelRadiusSession(sessionId, state);
    }

    public RadiusSessionResponse checkStatus(String sessionId, String state) throws ApiException {
        return radiusApi.pollRadiusSessionStatus(sessionId, state);
    }

    /**
     * Used by the unsupported methods to log at error level, with the method name before a fixed
     * suffix.
     */
    private void log(String description){
        logger.error( description + ">> No valid AuthApiAccess is set" );
    }

    /**
     * Fixed text returned or thrown by the unsupported methods. Unlike NullAuthApiAccess, it is a
     * literal rather than text from ErrorMessageDescriptionFactory.
     */
    private String getErrorMessageDescription(){
        return "CIAM api access isn't configured for this flow.";
    }

}
