package com.branonor.radius.state.flow.ciam;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.util.FactoryBasedOnType;

import java.util.function.Function;

/**
 * Type-dispatch factory for {@link CiamChallengeStrategy} instances. Built on
 * {@link FactoryBasedOnType} so the {@code action} to strategy mapping is a single
 * immutable table rather than a if-chain.
 *
 * <p>Singleton.
 */
public class CiamChallengeStrategyFactory {

    private static final CiamChallengeStrategyFactory INSTANCE = new CiamChallengeStrategyFactory();

    private final FactoryBasedOnType<CiamChallengeStrategy, CiamChallengeContext> strategyByAction;

    private CiamChallengeStrategyFactory() {
        // Several actions share one strategy: the prompt_ and wait_ variants map to the same class
        // as the bare action, and all four OTP delivery actions use OtpChallenge. An action string
        // added to the API needs an entry here, otherwise it falls through to
        // UnsupportedChallenge.
        strategyByAction = new FactoryBasedOnType<>(
                ImmutableMap.<String, Function<CiamChallengeContext, CiamChallengeStrategy>>builder()
                        .put("prompt_password", PasswordChallenge::new)
                        .put("password", PasswordChallenge::new)
                        .put("prompt_totp", TotpChallenge::new)
                        .put("totp", TotpChallenge::new)
                        .put("prompt_otp", OtpChallenge::new)
                        .put("email_otp", OtpChallenge::new)
                        .put("sms_otp", OtpChallenge::new)
                        .put("voice_otp", OtpChallenge::new)
                        .put("prompt_push", PushChallenge::new)
                        .put("push", PushChallenge::new)
                        .put("wait_push", PushChallenge::new)
                        .put("wait_symbol", SymbolChallenge::new)
                        .put("symbol", SymbolChallenge::new)
                        .put("select_method", SelectMethodChallenge::new)
                        .put("select_idp", SelectIdpChallenge::new)
                        .build());
    }

    /**
     * @return the process-wide singleton.
     */
    public static CiamChallengeStrategyFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Resolve the strategy for the context's {@code action}, falling back to
     * {@link UnsupportedChallenge} for unknown actions.
     *
     * @param context per-frame typed context
     * @return a handler capable of submitting / rendering the frame
     */
    public CiamChallengeStrategy create(CiamChallengeContext context) {
        // The fallback is built on every call even when the action is registered; its constructor
        // only stores the context, so this costs just an allocation.
        return strategyByAction.getEntityOrDefault(
                context.action(),
                context,
                new UnsupportedChallenge(context));
    }
}
