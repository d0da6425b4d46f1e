/*
 * Chooses a device of the selected type without asking the user. It first tries the stored
 * preferred MFA, then the device used last, then the only device when the server allows
 * auto-submit for a single factor. A null result means the caller shows the device menu. A
 * preferred match clears the preference on the session, so it is applied to one selection only.
 */
package com.branonor.radius.state.factors.types;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import org.secureauth.sarestapi.data.PreferredMFA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferredFactorMatcher {
    private static final Logger logger = LoggerFactory.getLogger(PreferredFactorMatcher.class);
    /**
     * Default rule: factor id against the preference's factor id, ignoring case.
     */
    private static final BiPredicate<FactorInfo, PreferredMFA> BY_FACTOR_ID =
            (factorInfo, preferredMFA) -> factorInfo.getId().equalsIgnoreCase(preferredMFA.getFactorId());
    /**
     * For yubikey the preference's factor id is compared with the device value, and for pin with
     * the factor type.
     */
    private static final Map<String, BiPredicate<FactorInfo, PreferredMFA>> MATCHERS_BY_PREFERRED_TYPE =
            ImmutableMap.of(
                "yubikey", (factorInfo, preferredMFA) -> factorInfo.getValue().equalsIgnoreCase(preferredMFA.getFactorId()),
                "pin", (factorInfo, preferredMFA) -> factorInfo.getType().equalsIgnoreCase(preferredMFA.getFactorId())
            );


    private final RadiusSession session;

    public PreferredFactorMatcher(RadiusSession session) {
        this.session = session;
    }

    public FactorInfo match(List<FactorInfo> factors) {
        if (factors == null)
            return null;

        // Order matters: the preference outranks the last-used device, which outranks auto-submit.
        FactorInfo preferred = matchPreferredMFA(factors);
        if (preferred != null)
            return preferred;

        FactorInfo lastUsed = matchLastUsed(factors);
        return lastUsed != null ? lastUsed : theOnlyFactorWhenAutoSubmitIsEnabled(factors);
    }

    private FactorInfo matchPreferredMFA(List<FactorInfo> factors) {
        if (!session.isPreferredMFAEnabled())
            return null;

        PreferredMFA preferredMFA = session.getOptionalPreferredMFA().get();
        BiPredicate<FactorInfo, PreferredMFA> matcher = matcherFor(preferredMFA);
        Optional<FactorInfo> match = factors.stream()
                .filter(factor -> matcher.test(factor, preferredMFA))
                .findFirst();

        if (match.isEmpty()) {
            return null;
        }

        // Clearing the preference makes later selections in this session fall through to the
        // last-used device or the menu.
        session.setPreferredMFA(null);
        logger.info("Selected second factor (" + preferredMFA.getType() + ") using Preferred MFA.");
        return match.get();
    }

    private BiPredicate<FactorInfo, PreferredMFA> matcherFor(PreferredMFA preferredMFA) {
        String preferredType = preferredMFA.getType();
        // Lowercasing lets "YubiKey" use the yubikey rule; a null type or any other type compares
        // ids.
        return preferredType == null ? BY_FACTOR_ID :
                MATCHERS_BY_PREFERRED_TYPE.getOrDefault(preferredType.toLowerCase(), BY_FACTOR_ID);
    }

    private FactorInfo matchLastUsed(List<FactorInfo> factors) {
        String last2FAValue = session.getLast2FAValue();
        if (last2FAValue == null) {
            return null;
        }
        // Unlike the preferred rules, this comparison is exact and case-sensitive.
        return factors.stream()
                .filter(factor -> last2FAValue.equals(factor.getValue()))
                .findFirst()
                .orElse(null);
    }

    private FactorInfo theOnlyFactorWhenAutoSubmitIsEnabled(List<FactorInfo> factors) {
        // Both conditions are needed: two devices give null whatever the setting, and so does one
        // device with the setting off.
        return factors.size() == 1 && ServerConfig.getInstance().getAutoSubmitIfSingleFactorAvailableSetting()
                ? factors.get(0) : null;
    }
}
