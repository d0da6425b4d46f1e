/*
 * Bundles what a factor-type strategy needs for one selection: the session, processor, chosen
 * type, the user's factors and the resolved device. from() reads the selected type, looks up that
 * type's factor list and asks PreferredFactorMatcher for a device. It then updates the session's
 * last-used value and preferred MFA to match. The other methods only read these fields or delegate
 * to the session.
 */
package com.branonor.radius.state.factors.types;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class FactorSelectionContext {
    private final RadiusSession session;
    private final UDPRadiusProcessor processor;
    private final String factorType;
    private final MultiValueMap<String, FactorInfo> allTypes;
    private final List<FactorInfo> factors;
    private final FactorInfo selectedFactor;

    private FactorSelectionContext(RadiusSession session, UDPRadiusProcessor processor, String factorType,
                                   MultiValueMap<String, FactorInfo> allTypes, List<FactorInfo> factors, FactorInfo selectedFactor) {
        this.session = session;
        this.processor = processor;
        this.factorType = factorType;
        this.allTypes = allTypes;
        this.factors = factors;
        this.selectedFactor = selectedFactor;
    }

    public static FactorSelectionContext from(RadiusSession session, UDPRadiusProcessor processor) {
        String factorType = session.getSelectedFactorType();
        MultiValueMap<String, FactorInfo> allTypes = session.getAuthTypes();
        // This is null when the session's types have no entry for the chosen type; the matcher
        // then returns null and the else branch runs.
        List<FactorInfo> factors = allTypes.get(factorType);
        FactorInfo selectedFactor = new PreferredFactorMatcher(session).match(factors);
        if (selectedFactor != null) {
            // Storing the value lets matchLastUsed pick the same device at the next selection.
            session.setLast2FAValue(selectedFactor.getValue());
        } else {
            // A preferred or last used factor that is not among these is forgotten, so the device
            // menu is shown instead of selecting it again.
            session.setPreferredMFA(null);
            session.setLast2FAValue(null);
        }
        return new FactorSelectionContext(session, processor, factorType, allTypes, factors, selectedFactor);
    }

    public RadiusSession session() {
        return session;
    }

    public UDPRadiusProcessor processor() {
        return processor;
    }

    public String factorType() {
        return factorType;
    }

    public IAuthAPIAccess apiAccess() {
        return session.getApiAccess();
    }

    public String user() {
        return session.getUser();
    }

    public FactorInfo selectedFactor() {
        return selectedFactor;
    }

    public boolean hasSelectedFactor() {
        return selectedFactor != null;
    }

    /**
     * Call only when hasSelectedFactor is true, since it reads the selected factor directly.
     */
    public String selectedFactorId() {
        return selectedFactor.getId();
    }

    /**
     * True only when the user has one type holding one device, for example a single "sms" entry
     * with one phone.
     */
    public boolean isTheOnlyFactorAvailable() {
        return allTypes.size() == 1 && factors.size() == 1;
    }

    /**
     * Sends a RADIUS challenge through the session's response handler.
     */
    public void sendChallenge(String message) throws Exception {
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(message, session);
    }
}
