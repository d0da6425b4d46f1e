/*
 * Reads the user's Y/N reply while a push-to-accept is outstanding. "Y" restarts the
 * authentication flow, and "N" returns to the step before the wait. Any other input sets the
 * session back to the step that asks this question and runs it again. Matching ignores case.
 */
package com.branonor.radius.state;

import com.google.common.collect.Lists;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a state used to wait for Push To Accept or restart authentication flow.
 */
public class WaitingForPushToAcceptOrRestartAuthFlowState extends RadiusState {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitingForPushToAcceptOrRestartAuthFlowState.class);
    private static final String YES = "Y";
    private static final String NO = "N";
    /**
     * Only these two answers are valid. The input is upper-cased before each comparison, so "y"
     * and "n" also work.
     */
    private static final List<String> VALID_OPTIONS = Lists.newArrayList(YES, NO);

    @Override
    public void toNextState(RadiusSession session, Object ctx) throws Exception {
        UDPRadiusProcessor udpRadiusProcessor = (UDPRadiusProcessor) ctx;

        // A null or blank password becomes "", which fails the option check and leads to the
        // question being asked again instead of a null error.
        String option = StringUtils.isBlank(udpRadiusProcessor.getRadiusPassword()) ? "" : udpRadiusProcessor.getRadiusPassword();

        if (!VALID_OPTIONS.contains(option.toUpperCase())) {
            LOGGER.info("Invalid option. Go back to Ask for still waiting P2A or Restart auth flow.");
            session.setAuthStep(RadiusSession.AuthStep.ASK_FOR_STILL_WAITING_P2A_OR_RESTART_AUTH_FLOW);
            // The step is set before calling toNextState so that the session dispatches to the ask
            // step rather than back into this state.
            session.toNextState(ctx);
            return;
        }

        if (YES.equals(option.toUpperCase())) {
            LOGGER.info("Restarting the authentication flow.");
            session.restartAuthenticationFlow(udpRadiusProcessor);
        } else {
            LOGGER.info("Still waiting for the Push-To-Accept.");
            session.goBackToStateBeforeWaitStep(udpRadiusProcessor);
        }
    }

    /**
     * Returns the same session untouched, so a restart request during this wait neither
     * invalidates nor replaces it.
     */
    @Override
    public RadiusSession onRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) {
        return radiusSession;
    }
}
