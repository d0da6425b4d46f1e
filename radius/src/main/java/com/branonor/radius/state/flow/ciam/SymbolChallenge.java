package com.branonor.radius.state.flow.ciam;

import java.util.Optional;

import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=wait_symbol} / {@code symbol}. The challenge carries a symbol
 * the user must match against what their device displays; when the API provides a message,
 * the rendered message appends that symbol.
 *
 * <p>Submitting polls the API via {@code checkStatus}.
 */
public class SymbolChallenge extends CiamChallengeBase {

    public SymbolChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    public Optional<RadiusSessionResponse> submit() throws Exception {
        // As with push, the input is not submitted; the API reports whether the symbol was matched
        // on the device.
        return Optional.of(context.api().checkStatus(context.sessionId(), context.state()));
    }

    @Override
    protected String defaultMessage() {
        return "Please enter your response";
    }

    @Override
    protected String renderProvided(String message) {
        // The symbol is appended only to an API-supplied message; the default prompt carries no
        // symbol.
        return message + ": " + context.challenge().getSymbol();
    }
}
