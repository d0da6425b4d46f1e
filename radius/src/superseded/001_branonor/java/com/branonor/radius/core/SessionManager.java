package com.branonor.radius.core;

import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.NullAuthApiAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <p>{@code SessionManager} manages the session lifecycle.</p>
 * <p>It provides the factory method {@link #getOrCreateSession(String, String, AuthFlow, IAuthAPIAccess, UDPRadiusProcessor, UDPRequestEntry, RadiusClient)}
 * that creates, stores and returns a session, though it may also return an existing session for the user.</p>
 *
 * <p>{@link #invalidateSession(String)} removes a user session from the Session Manager, once done with it.</p>
 *
 */
public class SessionManager {
    private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Primary index keyed by session id; every entry here has a twin in lookupSessionMap under its
     * lookup key, and invalidateSession removes both.
     */
    private static final Map<String, RadiusSession> sessionMap = new ConcurrentHashMap<>();

    /*
     * The value of this map will be the same as the one of sessionMap but the key will be the IP/UserName
     */
    private static final Map<String, RadiusSession> lookupSessionMap = new ConcurrentHashMap<>();

    private static final String MDC_TRANSACTION_ID = "transactionId";
    /**
     * Returns null when no session is mapped to the key "sourceIP/userName"; the MDC is only
     * touched when a session is found.
     */
    public static RadiusSession lookupSessionMapping(String sourceIP, String userName) {
        RadiusSession radiusSession = lookupSessionMap.get(getLookupKey(sourceIP, userName));
        attachTransactionIdToMDC(radiusSession);

        return radiusSession;
    }

    /**
     * The first character of eapKey is dropped and the rest is used as the lookup key, so eapKey
     * must be at least one character long; an empty string throws StringIndexOutOfBoundsException.
     */
    public static RadiusSession lookupSession(String eapKey) {
        String lookupKey = eapKey.substring(1);
        RadiusSession radiusSession = lookupSessionMap.get(lookupKey);
        attachTransactionIdToMDC(radiusSession);

        return radiusSession;
    }
    /**
     * When a user logs in, this method checks if a session is mapped to the user's source IP and user name.
     * If it exists it is returned, restarting its authentication step unless the flow is PASSWORDTOTP.
     * If the session does not exist a new session is created, starting at the PASSWORD step.
     * Any still active session with the same lookup key is invalidated when the new one is stored.
     *
     * @param userName
     * @param sourceIP
     * @param authFlow
     * @param authAPIAccess
     * @param udpRadiusProcessor
     * @param udpRequestEntry
     * @param radiusClient
     * @return the existing or newly created session
     */
    public static RadiusSession getOrCreateSession(String userName, String sourceIP, AuthFlow authFlow, IAuthAPIAccess authAPIAccess, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry, RadiusClient radiusClient) throws Exception {
        /*
         * lookupSessionMapping identifies which session the user is currently requesting based on the source IP and UserName.
         */
        RadiusSession preRS = lookupAndRestartSessionIfMapping(null, sourceIP, userName, authFlow, udpRadiusProcessor, udpRequestEntry);
        if (preRS != null) {
            return preRS;
        }

        // A fresh random id is used every time; this overload never resumes a session by id.
        String id = UUID.randomUUID().toString();
        String lookupKey = getLookupKey(sourceIP, userName);

        RadiusSession newSession = new RadiusSession(id,
            userName, sourceIP, lookupKey, authAPIAccess, RadiusSession.AuthStep.PASSWORD, radiusClient);

        RadiusSession radiusSession = addNewSession(
            id,
            lookupKey,
            newSession);

        printStartAuthenticationSessionInAuditLog(radiusSession);

        return radiusSession;
    }

    /**
     * The old session is destroyed before the clone is stored, and addNewSession then calls
     * invalidateDuplicate on whatever is still mapped under the shared lookup key.
     */
    public static RadiusSession createNewRadiusSessionBasedIn(RadiusSession oldRadiusSession) {
        RadiusSession newRadiusSession = oldRadiusSession.cloneSession();
        oldRadiusSession.destroy();

        Application.auditLog("Deprecating authentication session [" + oldRadiusSession.getId() + "] for user " + oldRadiusSession.getUser());
        Application.auditLog("Starting authentication session [" + newRadiusSession.getId() + "] for user " + newRadiusSession.getUser());

        return addNewSession(newRadiusSession.getId(), newRadiusSession.getLookupKey(), newRadiusSession);
    }
    /**
     * When a session id is given, the session stored under it is returned if present. Otherwise the session
     * mapped to the user's source IP and user name is returned, restarting its authentication step unless the
     * flow is PASSWORDTOTP. If no session is found a new one is created, reusing the given session id if not blank.
     * Any still active session with the same lookup key is invalidated when the new one is stored.
     *
     * @param sessionId
     * @param userName
     * @param sourceIP
     * @param authFlow
     * @param udpRadiusProcessor
     * @param udpRequestEntry
     * @param radiusClient
     * @return the existing or newly created session
     */
    public static RadiusSession getOrCreateSession(String sessionId, String userName, String sourceIP, AuthFlow authFlow, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry, RadiusClient radiusClient) throws Exception {
        /*
         * Without a session id, lookupSessionMapping identifies which session the user is currently requesting
         * based on the source IP and UserName.
         */
        RadiusSession preRS = lookupAndRestartSessionIfMapping(sessionId, sourceIP, userName, authFlow, udpRadiusProcessor, udpRequestEntry);
        if (preRS != null) {
            return preRS;
        }

        /*
         * A given sessionId - and not a new one - is used, so that the session is resumed.
         */
        String id = StringUtils.isBlank(sessionId) ? UUID.randomUUID().toString() : sessionId;
        String lookupKey = getLookupKey(sourceIP, userName);

        // Unlike the other overload, no API access and no starting step are passed in; they are
        // left to RadiusSession's shorter constructor and to setupAPIAccess.
        RadiusSession newSession = new RadiusSession(id, userName, sourceIP, lookupKey, radiusClient);

        RadiusSession radiusSession = addNewSession(id, lookupKey, newSession);
        printStartAuthenticationSessionInAuditLog(radiusSession);

        return radiusSession;
    }

    /**
     * The old session is not removed here; storing the new one under the same lookup key replaces
     * its mapping and invalidates whatever is currently held there.
     */
    public static RadiusSession restartSession(RadiusSession oldSession) throws Exception {
        String lookupKey = getLookupKey(oldSession.getIp(), oldSession.getUser());
        String id = UUID.randomUUID().toString();
        RadiusSession newSession = new RadiusSession(id, oldSession.getUser(),
            oldSession.getIp(), lookupKey, oldSession.getRadiusClient());

        RadiusSession radiusSession = addNewSession(id, lookupKey, newSession);

        // The counter is carried over from the old session, so a third restart logs "Abandoned
        // (3)".
        int counter = oldSession.getRestartCounter()+1;
        Application.auditLog("Abandoned (" + counter + ") previous session for user: " + oldSession.getUser()+
                "; recommended session restart limit is 3." +
                " Can be set through properties as radius.session.retry.limit=3.");

        radiusSession.setRestartCounter(counter);
        printStartAuthenticationSessionInAuditLog(radiusSession);

        return radiusSession;
    }

    private static void attachTransactionIdToMDC(RadiusSession session) {
        if (session != null) {
            MDC.put(MDC_TRANSACTION_ID, "[" + session.getTransactionId() + "]");
        }
    }

    private static void printStartAuthenticationSessionInAuditLog(RadiusSession radiusSession) {
        Application.auditLog("Start authentication session [" + radiusSession.getId() + "] for user: " + radiusSession.getUser()+
            "; " + radiusSession.getAdditionalLogInfo());
    }

    /**
     * Synchronized so that the read of the still-active session and the two puts happen together
     * for concurrent logins with the same key. The old session's entry in sessionMap under its own
     * id is not removed here.
     */
    private static synchronized RadiusSession addNewSession(String sessionId, String lookupKey, RadiusSession rs) {
        RadiusSession stillActiveSession = lookupSessionMap.get(lookupKey);
        if (stillActiveSession != null) {
            stillActiveSession.invalidateDuplicate();
        }

        sessionMap.put(sessionId, rs);
        lookupSessionMap.put(lookupKey, rs);
        attachTransactionIdToMDC(rs);
        return rs;
    }

    private static String getLookupKey(String sourceIP, String userName) {
        return sourceIP + "/" + userName;
    }

    private static RadiusSession lookupAndRestartSessionIfMapping(String sessionId, String sourceIP, String userName, AuthFlow authFlow, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
        // With a session id, only the id map is consulted; a miss returns null and no lookup by IP
        // and user name is made.
        if (!StringUtils.isBlank(sessionId)) {
            return getSession(sessionId);
        }

        RadiusSession preRS = lookupSessionMapping(sourceIP, userName);
        if (preRS != null) {
            List<AuthFlow> exceptionFlows = Arrays.asList(AuthFlow.PASSWORDTOTP);
            // For PASSWORDTOTP the mapped session is returned as it stands, without restarting its
            // step.
            if (exceptionFlows.contains(authFlow)) {
                return preRS;
            }

            // The restart may return a different session, or null, which makes the caller create a
            // new one.
            preRS = preRS.onRestartSessionProcessAuthStep(udpRadiusProcessor, udpRequestEntry);
        }

        return preRS;
    }

    /**
     * Removes user session.
     * @param id
     */
    public static void invalidateSession(String id) {
        // Removing by id first gives the lookup key; a second call with the same id finds nothing
        // and does nothing. The key is removed only while it still maps to this session.
        RadiusSession rs = sessionMap.remove(id);
        if (rs != null) {
            lookupSessionMap.remove(rs.getLookupKey(), rs);
        }
    }

    /**
     * Gets existing session..
     * @param id
     * @return current session
     */
    public static RadiusSession getSession(String id) {
        RadiusSession radiusSession = sessionMap.get(id);
        attachTransactionIdToMDC(radiusSession);

        return radiusSession;
    }

    public static void clearAllSessions() {
        sessionMap.clear();
        lookupSessionMap.clear();
    }

    /**
     * A NullAuthApiAccess means the endpoint is disabled or could not be built, so the session is
     * aborted and invalidated right away.
     */
    public static void setupAPIAccess(RadiusSession session) {
        Endpoint endpoint = session.getRadiusClient().getEndpoint();

        IAuthAPIAccess iAuthAPIAccess = obtainAuthApiAccessForSessionContext(endpoint, session);
        session.setApiAccess(iAuthAPIAccess);

        if (iAuthAPIAccess instanceof NullAuthApiAccess) {
            session.setAuthStep(RadiusSession.AuthStep.ABORTED);
            session.invalidate();
        }
    }

    public static IAuthAPIAccess obtainAuthApiAccessForSessionContext(Endpoint endpoint, ISessionContext session) {
        // This is the fallback for every path that neither succeeds nor throws, including a
        // disabled endpoint.
        IAuthAPIAccess iAuthAPIAccess = new NullAuthApiAccess();
        try {
            if (endpoint.isEnabled()) {
                if (endpoint.isIdP()) {

                    // The implementation class is loaded by name from config and must have a
                    // public constructor taking the endpoint's runtime class and ISessionContext.
                    Class<?> clazz = Class.forName(ServerConfig.getInstance().getApiImplClassName());
                    Constructor<?> ctor = clazz.getConstructor(endpoint.getClass(), ISessionContext.class);
                    iAuthAPIAccess = (IAuthAPIAccess) ctor.newInstance(endpoint, session);

                } else {
                    // Non-IdP endpoints are cast to CIAMEndpoint; any other type throws
                    // ClassCastException, which the catch below does not handle.
                    iAuthAPIAccess = new CIAMAuthApiAccess((CIAMEndpoint) endpoint, session);
                }
                logger.info("Using endpoint [" + endpoint.toString() + "].");
            } else {
                logger.error("This endpoint [" + endpoint.toString() + "] is DISABLED. Returning NullAuthApiAccess.");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException excn) {
            logger.error("This endpoint [" + endpoint.toString() + "] is inaccessible. Returning NullAuthApiAccess.");
        }

        return iAuthAPIAccess;
    }

    /**
     * An invalid session, for example one aborted by setupAPIAccess, is skipped before any call to
     * the API.
     */
    public static void updateUserInfoFromIdp(RadiusSession session) {
        if (session.isInvalid()) {
            return;
        }
        setupUserInfo(session);
        setupLast2FA(session);
    }

    private static void setupUserInfo(RadiusSession session) {
        try {
            Map<String, Object> userInfo = session.getUserInfo();
            Map<String, Object> ups = session.getApiAccess().getUserProperties(session.getUser());
            for (Map.Entry<String, Object> one : ups.entrySet()) {
                // Top-level keys and the keys of the nested "properties" map are lower-cased, so
                // later lookups are case-insensitive only if they also use lower case.
                if ("properties".equals(one.getKey())) {
                    Map<String, Object> props = new HashMap<>();
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) one.getValue()).entrySet()) {
                        props.put(entry.getKey().toLowerCase(), entry.getValue());
                    }
                    userInfo.put("properties", props);
                    continue;
                }
                userInfo.put(one.getKey().toLowerCase(), one.getValue());
            }
        } catch (IdPAPIException excp) {
            // An API failure is only logged at info level; whatever was put into userInfo before
            // the failure is kept.
            logger.info(excp.getMessage());
        }
    }

    private static void setupLast2FA(RadiusSession session) {
        // Read mode means the last factor is used but not written back.
        if (isLast2FAConfiguredInReadMode()) {
            session.setUseLast2FA(true);

            String lastFactorValue = session.getOneUserProperty(ServerConfig.getInstance().last2FAField());
            if (lastFactorValue != null) {
                // The value is "type" or "type:value". It splits at the first colon, so
                // "sms:+1:23" gives the type "sms" and the value "+1:23".
                int pos = lastFactorValue.indexOf(':');
                if (pos == -1) {
                    session.setSelectedFactorType(lastFactorValue);
                } else {
                    session.setSelectedFactorType(lastFactorValue.substring(0, pos));
                    session.setLast2FAValue(lastFactorValue.substring(pos + 1));
                }
            }
        }
    }

    private static boolean isLast2FAConfiguredInReadMode() {
        return ServerConfig.getInstance().shouldUseLast2FA()
               && !ServerConfig.getInstance().shouldUpdateLast2FA();
    }
}
