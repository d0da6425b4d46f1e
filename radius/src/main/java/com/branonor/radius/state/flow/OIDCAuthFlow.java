package com.branonor.radius.state.flow;

import com.branonor.radius.api.OIDCApiAccess;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

/**
 * Runs OIDC as a two-round exchange: the first request gets a challenge carrying a URL, and the
 * reply to that challenge is answered by polling the handler for the saved uuid.
 */
public class OIDCAuthFlow extends AuthFlowBase{

	private static final Logger logger = LoggerFactory.getLogger(OIDCAuthFlow.class);
	private static final String OIDC_URL_KEY = "oidc_url";
	private static final String OIDC_UUID_KEY = "oidc_uuid";

	public OIDCAuthFlow(String name) {
		super(name);
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession radiusSession,
			Object radiusProcessorObject) throws Exception {
		// if the challenge is already sent, we go to the challenge response process 
		if (radiusSession.getContext(OIDC_URL_KEY) != null) {
			return onChallengeResponse(radiusSession, radiusProcessorObject);
		}
		else {
			return initiateOIDC(radiusSession);
		}
	}

	/**
	 * Gets oidc handler base url from server config. Returns default if not found.
	 * 
	 * @return base url of oidc handler
	 */
	private String getOidcHandlerBaseUrl() {
		String value = ServerConfig.getInstance().getServerConfig("oidc.handler.base.url");
		// Blank or missing config falls back to a handler on the local loopback address, port
		// 8099.
		return StringUtils.isBlank(value) ? "http://127.0.0.1:8099" : value;
	}

	/**
	 * Initialize the oidc flow by requesting it from the handler.
	 * The handler sends a response containing a url and a uuid.
	 *
	 *  - The url will be sent as access-challenge to the NPS.
	 *  - The uuid will be saved in the session and will be used by the challenge response handler.
	 *
	 * @param radiusSession: the oidc authflow session
	 * @throws Exception
	 */
	private AuthenticationFlow initiateOIDC(RadiusSession radiusSession) throws Exception {
		IdPAPIEndpoint idPAPIEndpoint = radiusSession.getRadiusClient().getIdPAPIEndpoint();
		try {
			OIDCApiAccess.OIDCRequest oidcRequest = new OIDCApiAccess(getOidcHandlerBaseUrl())
					.requestOIDC(idPAPIEndpoint.getUrl(), idPAPIEndpoint.getOidcClientId());
			// Both keys must be stored before the challenge goes out; the URL key marks the next
			// request as a challenge response, and the uuid is what gets polled.
			radiusSession.setContext(OIDC_URL_KEY, oidcRequest.url());
			radiusSession.setContext(OIDC_UUID_KEY, oidcRequest.uuid());
			// The reply ("press enter") may come with an empty password, so it skips the password challenge.
			radiusSession.setAuthStep(RadiusSession.AuthStep.OIDC_STATE);
			radiusSession.getRadiusResponseHandler()
					.sendChallengeRadiusResponse("Authenticate here: " + oidcRequest.url() + " and then press enter", radiusSession);
		}
		catch (ResourceAccessException e) {
			logger.debug("Timed out communicating with oidc-handler for user: {}.", radiusSession.getUser());
			return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(e.getMessage(), "OIDC");
		}

		return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
	}

	/**
	 * Handle the oidc response. First, we extract the uuid from the radius session.
	 * Then we check the (uuid, status) available in the Handler.
	 *
	 * @param radiusSession: the radiussession of the oidc authflow
	 * @param radiusProcessorObject: the udpradiusprocessor object
	 * @throws Exception
	 */
	private AuthenticationFlow onChallengeResponse(RadiusSession radiusSession, Object radiusProcessorObject) throws Exception {
		((UDPRadiusProcessor) radiusProcessorObject).getRadiusPassword();
		logger.info("OIDC response received for user: {}", radiusSession.getUser());
		String uuid = radiusSession.getContext(OIDC_UUID_KEY);
		OIDCApiAccess oidcApiAccess = new OIDCApiAccess(getOidcHandlerBaseUrl());
		// Polls at most five times, one second apart, so a reply can block its thread for about
		// five seconds before failing.
		for (int attempt = 1; attempt <= 5; attempt++) {
			// A null uuid is passed through unchanged if the context was set without one.
			if (oidcApiAccess.checkStatus(uuid)) {
				RadiusSession.AuthStep.SUCCEEDED.toNextState(radiusSession, radiusProcessorObject);
				return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
			}
			logger.info("OIDC authentication pending for user {} (attempt {}/5)", radiusSession.getUser(), attempt);
			Thread.sleep(1000);
		}
		logger.warn("OIDC authentication timed out for user {}", radiusSession.getUser());
		return AuthenticationFlowFactory.getInstance().
				createFailedAuthFlowWithMessageAndStage("OIDC authentication timed out", "OIDC");
	}
}
