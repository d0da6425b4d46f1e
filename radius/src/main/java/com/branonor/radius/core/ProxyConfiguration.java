/*
 * Chooses for each request between forwarding to an upstream RADIUS proxy and validating directly
 * through the API. Proxy mode holds only when both IP and port are set, and each method branches
 * on it. In proxy mode the request is forwarded and the proxy's reply relayed; otherwise a
 * ValidateUserPasswordRequest is sent and a local password-reset challenge is issued.
 */
package com.branonor.radius.core;

import com.google.common.collect.Lists;
import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;
import java.util.stream.Collectors;

public class ProxyConfiguration {
	private IPV4 ip;
	private InetPort port;

	public RadiusResponseHandler getResponseHandlerOrDefault(
		BaseRadiusAuthenticationProtocol protocol, RadiusResponseHandler radiusResponseHandler) {
		if (wasConfigurated()) {
			return protocol.obtainProxyResponseHandlerOrDefault(radiusResponseHandler);
		}
		return radiusResponseHandler;
	}

	public void setIpAddress(IPV4 ipv4) {
		this.ip = ipv4;
	}

	/**
	 * Parsing and range-checking happen first, so a bad value throws and keeps the previous port.
	 */
	public void setPort(String port) {
		this.port = new InetPort(port);
	}

	public String printIpAddress() {
		return ip != null ? ip.getIp() : "";
	}

	public String printPort() {
		return port != null ? port.toString() : "";
	}

	private boolean wasConfigurated() {
		return ip != null && port != null;
	}

	public void validateUserAndPassword(RadiusSession radiusSession,
		UDPRadiusProcessor udpRadiusProcessor) throws Exception {
		// Proxy mode sends the session's request to the proxy instead of building an API request
		// from the user, password and end-user IP.
		if (wasConfigurated()) {
			forwardUDPRequestAgainstConfiguratedProxy(radiusSession,
				radiusSession.obtainAuthenticationRequestForProxy());
		} else {
			ValidateUserPasswordRequest request = new ValidateUserPasswordRequest()
				.userId(radiusSession.getUser()).password(udpRadiusProcessor.getRadiusPassword())
				.enduserIp(radiusSession.getEndUserIp());
			radiusSession.addAuthProtocolToAuthenticationRequest(request);
			radiusSession.getApiAccess().validateUserPassword(request);
		}
	}

	public void forwardProxyResponse(UDPResponseEntry udpResponseEntry) throws IOException {
		// Copies only the first getLength bytes of the proxy reply and sends them from the server
		// socket to the entry's socket address; nothing is sent outside proxy mode.
		if (wasConfigurated()) {
			DatagramPacket challengeProxyResponse = udpResponseEntry.getPacketIn();
			ServerConfig.getInstance().getServerSocket()
				.send(new DatagramPacket(challengeProxyResponse.getData(),
					challengeProxyResponse.getLength(), udpResponseEntry.getSocketAddress()));
		}
	}

	public void challengeForPasswordReset(RadiusSession radiusSession) throws Exception {
		if (wasConfigurated()) {
			radiusSession.setAuthStep(
				RadiusSession.AuthStep.WAITING_PASSWORD_RESET_RESPONSE_FOR_PROXY_FORWARDING);
			radiusSession.forwardProxyResponseToRadiusClient();
		} else {
			radiusSession.setAuthStep(RadiusSession.AuthStep.ASKING_FOR_PASSWORD_RESET);
			radiusSession.getRadiusResponseHandler().sendChallengeRadiusResponse(
				"Your password is expired. If you want to change it send"
					+ " old password and new password in the following format : OLD_PASSWORD/NEW_PASSWORD. Otherwise press Cancel.",
				radiusSession);
		}
	}

	/**
	 * MS-CHAPv2 is reported as supported only in proxy mode.
	 */
	public boolean isSupportMSChapV2() {
		return wasConfigurated();
	}

	public List<AuthFlow> supportedFlows(List<AuthFlow> availableFlowsList) {
		if (!wasConfigurated()) {
			return availableFlowsList;
		} else {
			// In proxy mode the offered flows shrink to this fixed set and keep their input order;
			// e.g. [PUSHACCEPT, X, PASSWORD] becomes [PUSHACCEPT, PASSWORD] for any unlisted flow
			// X.
			List<AuthFlow> proxyConfiguratedSupportedFlows =
				Lists.newArrayList(AuthFlow.PASSWORD, AuthFlow.PASSWORD_SEC,
					AuthFlow.PASSWORD_PUSHACCEPT, AuthFlow.PASSWORD_TOTP, AuthFlow.PUSHACCEPT,
					AuthFlow.PASSWORD_YUBICOOTP, AuthFlow.PASSWORDTOTP);
			return availableFlowsList.stream()
				.filter(proxyConfiguratedSupportedFlows::contains)
				.collect(Collectors.toList());
		}
	}

	/**
	 * Needs ip and port set. The result of processProxyRequest is cast to
	 * SyncProxyResponseListener, and the session is then passed to its waitForProxyResponse.
	 */
	public void forwardUDPRequestAgainstConfiguratedProxy(RadiusSession radiusSession,
		UDPRequestEntry udpRequestEntry) throws Exception {
		SyncProxyResponseListener proxyResponseListener =
			(SyncProxyResponseListener) ServerConfig.getInstance()
				.processProxyRequest(udpRequestEntry, new SyncProxyResponseListener(), ip.getIp(),
					port.getInetPort());
		proxyResponseListener.waitForProxyResponse(radiusSession);
	}

	public void cleanRadiusPasswordIfApply(UDPRadiusProcessor udpRadiusProcessor) {
		// The processor's password is cleared only in direct mode.
		if (!wasConfigurated()) {
			udpRadiusProcessor.cleanPassword();
		}
	}
}
