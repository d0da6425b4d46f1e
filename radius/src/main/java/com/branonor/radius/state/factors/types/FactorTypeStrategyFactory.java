/*
 * Maps the factor type name stored on the session to the strategy that handles it. One shared
 * instance holds fourteen entries, from "sms" to "face". create builds a new strategy on each call
 * from the context's factorType, falling back to UnsupportedFactor for any other name.
 * "push_accept_biometric" has no entry; SelectTypeState substitutes the biometric kind before
 * reaching here.
 */
package com.branonor.radius.state.factors.types;

import com.google.common.collect.ImmutableMap;
import com.branonor.radius.state.factors.types.delivery.CallFactor;
import com.branonor.radius.state.factors.types.delivery.EmailFactor;
import com.branonor.radius.state.factors.types.delivery.HelpDeskFactor;
import com.branonor.radius.state.factors.types.delivery.OathFactor;
import com.branonor.radius.state.factors.types.delivery.PushOtpFactor;
import com.branonor.radius.state.factors.types.delivery.SmsFactor;
import com.branonor.radius.state.factors.types.outofband.EmailLinkFactor;
import com.branonor.radius.state.factors.types.outofband.PushAcceptFactor;
import com.branonor.radius.state.factors.types.outofband.SmsLinkFactor;
import com.branonor.radius.state.factors.types.routing.FaceFactor;
import com.branonor.radius.state.factors.types.routing.FingerprintFactor;
import com.branonor.radius.state.factors.types.routing.PinFactor;
import com.branonor.radius.state.factors.types.routing.PushAcceptSymbolFactor;
import com.branonor.radius.state.factors.types.routing.UnsupportedFactor;
import com.branonor.radius.state.factors.types.routing.YubikeyFactor;
import com.branonor.radius.util.FactoryBasedOnType;

import java.util.function.Function;

public class FactorTypeStrategyFactory {
    /**
     * Created eagerly; the private constructor prevents other instances.
     */
    private static final FactorTypeStrategyFactory INSTANCE = new FactorTypeStrategyFactory();
    private final FactoryBasedOnType<FactorTypeStrategy, FactorSelectionContext> strategyByFactorType =
            new FactoryBasedOnType<>(ImmutableMap.<String, Function<FactorSelectionContext, FactorTypeStrategy>>builder()
                    .put("sms", SmsFactor::new)
                    .put("call", CallFactor::new)
                    .put("email", EmailFactor::new)
                    .put("help_desk", HelpDeskFactor::new)
                    .put("push", PushOtpFactor::new)
                    .put("oath", OathFactor::new)
                    .put("sms_link", SmsLinkFactor::new)
                    .put("email_link", EmailLinkFactor::new)
                    .put("push_accept", PushAcceptFactor::new)
                    .put("push_accept_symbol", PushAcceptSymbolFactor::new)
                    .put("pin", PinFactor::new)
                    .put("yubikey", YubikeyFactor::new)
                    .put("fingerprint", FingerprintFactor::new)
                    .put("face", FaceFactor::new)
                    .build());

    private FactorTypeStrategyFactory() {
    }

    public static FactorTypeStrategyFactory getInstance() {
        return INSTANCE;
    }

    public FactorTypeStrategy create(FactorSelectionContext context) {
        // The UnsupportedFactor default is built on every call, even when the type has its own
        // strategy.
        return strategyByFactorType.getEntityOrDefault(context.factorType(), context, new UnsupportedFactor(context));
    }
}
