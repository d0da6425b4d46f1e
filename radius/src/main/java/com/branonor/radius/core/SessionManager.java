package com.branonor.radius.core;

import com.branonor.radius.api.CIAMAuthApiAccess;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.NullAuthApiAccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 *	This class holds a collection of RadiusSession, and provides a number of utility methods
 *	to access and manage sessions.
 *
 */
public class SessionManager {

	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
    // <Session-ID, RadiusSession>
    private static final Map<String, RadiusSession> sessionMap =
	    new ConcurrentHashMap<String, RadiusSession>();

    // <AddressUser, RadiusSession>
    private static final Map<String, RadiusSession> lookupSessionMap =
	    new ConcurrentHashMap<String, RadiusSession>();
    
	private static final String MDC_TRANSACTION_ID = "transactionId";
	    
    /**
     * Passing an empty supplicant gives the shorter key, so this overload cannot find a session
     * that was stored under an EAP key with a supplicant suffix.
     */
    public static RadiusSession lookupSessionMapping(String clientAddress, String user) {
	// Session Identifier = clientAddress + "/" + user
    	return lookupSessionMapping(clientAddress, user, "");
    }

	/**
	 * Correlate an existing session using the attributes from the incoming EAP request packet.
	 * The correlation key includes the attributes that remain stable across the exchange
	 * (Calling-Station-Id plus NAS-Port, or Calling-Station-Id plus NAS-Port-Id when the NAS reports it).
	 *
	 * @param clientAddress
	 * @param user
	 * @param supplicant pre-computed {@link SupplicantKey} key
	 * @return RadiusSession or null
	 */
    public static RadiusSession lookupSessionMapping(String clientAddress, String user, String supplicant) {
	// The key must be built exactly as getOrCreateSession builds it, otherwise a session stored
	// with a supplicant suffix is never found again.
	RadiusSession radiusSession = lookupSessionMap.get(getLookupKey(clientAddress, user, supplicant));
	attachTransactionIdToMDC(radiusSession);
	return radiusSession;
    }

    public static RadiusSession lookupSession(String eapKey) {
	// the first character of eapKey is a prefix; the rest is the lookup key
	String lookupKey = eapKey.substring(1);
    	RadiusSession radiusSession = lookupSessionMap.get(lookupKey);
    	attachTransactionIdToMDC(radiusSession);
    	
    	return radiusSession;
    }
    
	public static RadiusSession getOrCreateSession(String user, String clientAddress,
	    AuthFlow authFlow,
	    IAuthAPIAccess authAPIAccess,
	    UDPRadiusProcessor udpRadiusProcessor,
	    UDPRequestEntry udpRequestEntry,
	    RadiusClient radiusClient)
	    throws Exception {
		// seek for a possible already started session
		RadiusSession stillActiveValidSession = lookupAndRestartSessionIfMapping(null,
		    clientAddress, user, authFlow, udpRadiusProcessor, udpRequestEntry);
		
		if (stillActiveValidSession != null)
			return stillActiveValidSession;
		
		// A fresh random id is used only when no still active session matched the client, user and
		// supplicant.
		String id = UUID.randomUUID().toString();
		String lookupKey = getLookupKey(clientAddress, user, supplicantOf(udpRequestEntry));

		RadiusSession newSession =  addNewSession(id, lookupKey, new RadiusSession(id,
			user, clientAddress, lookupKey, authAPIAccess, RadiusSession.AuthStep.PASSWORD, radiusClient));

		printStartAuthenticationSessionInAuditLog(newSession);
		return newSession;
	}

	public static RadiusSession createNewRadiusSessionBasedIn(RadiusSession oldRadiusSession) {
		//*** Create new radius session
		RadiusSession newRadiusSession = oldRadiusSession.cloneSession();
		
		// The clone is taken before destroy so it copies the old state, and the old session is
		// ended before the new one takes over its lookup key.
		oldRadiusSession.destroy();

		Application.auditLog(
			"Deprecating authentication session [" + oldRadiusSession.getId() + "] for user "
				+ oldRadiusSession.getUser());

		Application.auditLog(
			"Starting authentication session [" + newRadiusSession.getId() + "] for user "
				+ newRadiusSession.getUser());
		
		// The clone keeps the old lookup key, so addNewSession replaces the old mapping, and the
		// old entry in sessionMap is left in place.
		return addNewSession(newRadiusSession.getId(), newRadiusSession.getLookupKey(),
			newRadiusSession);
	}

  public static RadiusSession getOrCreateSession(String sessionId,
      String user, String clientAddress, AuthFlow authFlow,
      UDPRadiusProcessor udpRadiusProcessor,
      UDPRequestEntry udpRequestEntry,
      RadiusClient radiusClient) 
  throws Exception {
    RadiusSession stillActiveValidSession = 
			lookupAndRestartSessionIfMapping(sessionId, clientAddress, user, authFlow, udpRadiusProcessor, udpRequestEntry);
		if (stillActiveValidSession != null) 
			return stillActiveValidSession;
		
    // A blank id here means lookupAndRestartSessionIfMapping searched by address and user and
    // found nothing.
    if (StringUtils.isBlank(sessionId))
      sessionId = UUID.randomUUID().toString();
            
    String lookupKey = getLookupKey(clientAddress, user, supplicantOf(udpRequestEntry));

		RadiusSession newSession = addNewSession(sessionId, lookupKey, new RadiusSession(sessionId, user,
			clientAddress, lookupKey, radiusClient));
		printStartAuthenticationSessionInAuditLog(newSession);

		return newSession;
    }
    
    public static RadiusSession restartSession(RadiusSession oldSession) throws Exception {
	String lookupKey = oldSession.getLookupKey(); 
    String id = UUID.randomUUID().toString();
    RadiusSession newSession = addNewSession(id, lookupKey, new RadiusSession(id,
		oldSession.getUser(), oldSession.getIp(), lookupKey, oldSession.getRadiusClient()));
    
    // The counter carries over from session to session, so repeated restarts keep adding up, for
    // example 2 becomes 3 on the next restart.
    int counter = oldSession.getRestartCounter() + 1;
    Application.auditLog("Abandoned (" + counter + ") previous session for user: " + oldSession.getUser()
    		+ "; recommended session restart limit is 3. Can be set through properties as radius.session.restart.limit=3.");
    
    newSession.setRestartCounter(counter);
    
    printStartAuthenticationSessionInAuditLog(newSession);

    return newSession;
    }
    
    private static void attachTransactionIdToMDC(RadiusSession session) {
    	if (session != null) {
    		// the transaction id is wrapped in "[" and "]" for the log pattern
    		MDC.put(MDC_TRANSACTION_ID, "[" + session.getTransactionId() + "]");
    	}
    }
    
    private static void printStartAuthenticationSessionInAuditLog(RadiusSession session) {
	    Application.auditLog("Start authentication session [" + session.getId() + "] for user: "
		    + session.getUser() + "; " + session.getAdditionalLogInfo());
    }

	/**
	 * Synchronized so that the check for an existing session and the two puts run as one step; the
	 * two maps are only updated together here.
	 */
	private static synchronized RadiusSession addNewSession(String sessionId, String lookupKey, RadiusSession rs) {
    	RadiusSession stillActiveSession = lookupSessionMap.get(lookupKey);
    	// The earlier holder of the same key is flagged as a duplicate before it is replaced, so
    	// its own flow can tell it lost the key.
    	if (stillActiveSession != null)
			stillActiveSession.invalidateDuplicate();
    	
    	sessionMap.put(sessionId, rs);
		lookupSessionMap.put(lookupKey, rs);
		attachTransactionIdToMDC(rs);
		
		return rs;
	}

    private static String getLookupKey(String clientAddress, String user) {
	return getLookupKey(clientAddress, user, "");
	
    }
    
    private static String getLookupKey(String clientAddress, String user, String supplicant) {
	return clientAddress + "/" + user + supplicant;
    }

	/**
	 * Extract the {@link SupplicantKey} from the raw UDPRequestEntry; empty when the entry
	 * carries no EAP-family request (then the lookup key keeps the legacy shape).
	 */
	private static String supplicantOf(UDPRequestEntry udpRequestEntry) {
		if (udpRequestEntry == null || udpRequestEntry.getAttributesContainer() == null)
			return "";
		return SupplicantKey.of(udpRequestEntry.getAttributesContainer().getRadiusPacket());
	}
    
	private static RadiusSession lookupAndRestartSessionIfMapping(String sessionId, String clientAddress,
		String user, AuthFlow authFlow, UDPRadiusProcessor udpRadiusProcessor,
		UDPRequestEntry udpRequestEntry)
		throws Exception {
    	// When an id is given, only that id is looked up and the address mapping is skipped, so a
    	// missing id gives null and a new session.
    	if (!StringUtils.isBlank(sessionId)) {
			
    		RadiusSession byId = getSession(sessionId);
    		if (byId == null) {
    			logger.warn("State references session [" + sessionId + "] which is no longer held; starting a new session for user " + user + " at " + clientAddress + ".");
    		}
			return byId;
		}
		
		RadiusSession preRS = lookupSessionMapping(clientAddress, user, supplicantOf(udpRequestEntry));
		if (preRS != null) {
			
			// Only PASSWORDTOTP is exempt from the restart below.
			List<AuthFlow> exceptionFlows = Arrays.asList(new AuthFlow[]{ AuthFlow.PASSWORDTOTP });
			if (exceptionFlows.contains(authFlow))
				// for these flows the lookup finds the same session again, so it is returned
				// as is instead of being restarted below
				return preRS;
			
			// if there is one, then restart that session and return it
				preRS = preRS.onRestartSessionProcessAuthStep(udpRadiusProcessor, udpRequestEntry);
		}
		
		return preRS;
    }

    /**
     * Remove a Session's Radius information
     */
    public static void invalidateSession(String id) {
	// Removes by id first, then uses the stored lookup key, so an unknown id leaves both maps
	// unchanged; the key is dropped only while it still maps to this session.
	RadiusSession rs = sessionMap.remove(id);

	if (null != rs) {
	    lookupSessionMap.remove(rs.getLookupKey(), rs);
	}
    }

    /**
     * Retrieve a Session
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
     * Allows setting an IAuthAPIAccess in the RadiusSession that is obtained
     * depending on the RadiusClient's endpoint configuration.
     * @param session
     */
    public static void setupAPIAccess(RadiusSession session) {
		
		Endpoint endpoint = session.getRadiusClient().getEndpoint();
		IAuthAPIAccess iAuthAPIAccess = obtainAuthApiAccessForSessionContext(endpoint, session);
		session.setApiAccess(iAuthAPIAccess);
		// When no usable endpoint access is found, the session is aborted and invalidated right
		// away, so later steps do not call a dead API.
		if (iAuthAPIAccess instanceof NullAuthApiAccess) {
			session.setAuthStep(RadiusSession.AuthStep.ABORTED);
			session.invalidate();
		}
    }

	/**
	 * Supposing the endpoints to share the same interface to be accessed (ie: IAuthAPIAccess),
	 * this method instantiates the right class given the {@link Endpoint} configuration.
	 * A disabled or inaccessible endpoint yields a {@link NullAuthApiAccess}.
	 *
	 * @param endpoint Expected to exist at that time
	 * @param session the {@link ISessionContext}'s session that holds values for this AuthAPI operations
	 * @return IAuthAPIAccess
	 */
	public static IAuthAPIAccess obtainAuthApiAccessForSessionContext(Endpoint endpoint, ISessionContext session) {
		
		// Starts as the null access, so the disabled branch and every caught reflection error
		// return it.
		IAuthAPIAccess iAuthAPIAccess = new NullAuthApiAccess();
		try {
			if (endpoint.isEnabled()) {
				
				if (endpoint.isIdP()) {
					// The configured class needs a public constructor taking the endpoint's exact
					// runtime class and ISessionContext; if it is missing, NoSuchMethodException
					// falls back to the null access.
					iAuthAPIAccess = (IAuthAPIAccess) Class.forName(ServerConfig.getInstance().getApiImplClassName())
						.getConstructor(endpoint.getClass(), ISessionContext.class)
						.newInstance(endpoint, session);
					
				} else {
					// Any endpoint that is not IdP is cast to CIAMEndpoint; another type would
					// throw ClassCastException, which is not caught here.
					iAuthAPIAccess = new CIAMAuthApiAccess((CIAMEndpoint) endpoint, session);
				}
                logger.info("Using endpoint ["+endpoint.toString()+"].");
			} else {
                logger.error("This endpoint ["+endpoint.toString()+"] is DISABLED. " +
                    "Returning NullAuthApiAccess.");
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
				InvocationTargetException | InstantiationException e) {
			logger.error("This endpoint ["+endpoint.toString()+"] is inaccessible. " +
					"Returning NullAuthApiAccess.");
		}

        return iAuthAPIAccess;
	}

	/**
	 * With the session user, retrieve and set the user information: "user properties".
	 */
	public static void updateUserInfoFromIdp(RadiusSession session) {
		
		// Both loaders are skipped for an invalid session, such as one aborted by setupAPIAccess.
		if (!session.isInvalid()) {
			setupUserInfo(session);
			// The last used factor is read before the factors are first offered, so that a later
			// choice in the session (after "0") is not overwritten by it.
			if (session.getSecondFactorsChallenge() == null)
				setupLast2FA(session);
		}
	}
    
	/**
	 * Load the user account information needed.
	 * 
	 * Gets the user properties through the session's API access and
	 * stores them, with lower-cased keys, in the session's user information.
	 * 
	 * @param session
	 */
	private static void setupUserInfo(RadiusSession session) {
		try {
			Map<String, Object> userInfo = session.getUserInfo();
			Map<String, Object> ups = session.getApiAccess().getUserProperties(session.getUser());
			for (Map.Entry<String, Object> one : ups.entrySet()) {
				if ("properties".equals(one.getKey())) {
					Map<String, Object> props = new HashMap<>();
					// The nested properties map keeps its name but gets lower-cased keys of its
					// own; a non-map value there throws ClassCastException.
					for (Map.Entry<String, Object> p : (Set<Map.Entry<String, Object>>) ((Map) one.getValue())
						.entrySet()) {
						props.put(p.getKey()
							.toLowerCase(), p.getValue());
					}
					userInfo.put("properties", props);
				} else {
					userInfo.put(one.getKey()
						.toLowerCase(), one.getValue());
				}
			}
		}
		catch (IdPAPIException e) {
			// An API failure leaves any entries already copied in place, so the user info may be
			// only partly filled.
			logger.info(e.getMessage());
		}
	}

	/**
	 * Load the user account "last successfully used 2FA" stored as the user property
	 * configured in {@link ServerConfig#last2FAField()}.
	 * 
	 * @param session
	 */
	private static void setupLast2FA(RadiusSession session) {
		
		if (isLast2FAConfiguredInReadMode()) {

			session.setUseLast2FA(true);

			String lastValue = session.getOneUserProperty(ServerConfig.getInstance().last2FAField());
			if (lastValue != null) {
				// Only the first colon splits the value: "sms:123:4" gives the factor "sms" and
				// the value "123:4".
				int pos = lastValue.indexOf( ':');
				if (pos == -1) {
					session.setSelectedFactorType(lastValue);
				}
				else {
					session.setSelectedFactorType(lastValue.substring(0, pos));
					session.setLast2FAValue(lastValue.substring(pos + 1));
				}
			}
		}
	}

	private static boolean isLast2FAConfiguredInReadMode() {
		// Read mode means the last 2FA is used but is not written back.
		return ServerConfig.getInstance().shouldUseLast2FA() 
				&& !ServerConfig.getInstance().shouldUpdateLast2FA();
	}
}
