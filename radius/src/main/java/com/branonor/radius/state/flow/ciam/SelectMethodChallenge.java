package com.branonor.radius.state.flow.ciam;

import java.util.List;
import java.util.stream.Collectors;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusAvailableMethod;
import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=select_method}. Lists the methods returned in the challenge
 * and submits the user's numeric choice.
 *
 * <p>The matching method is located by list index. The selection handling itself lives
 * in {@link SelectionChallenge}.
 */
public class SelectMethodChallenge extends SelectionChallenge {

    public SelectMethodChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    protected List<String> optionLabels() {
        List<RadiusAvailableMethod> methods = context.challenge().getAvailableMethods();
        return methods == null ? null
                : methods.stream()
                        .map(method -> method.getType() + ": " + method.getLabel())
                        .collect(Collectors.toList());
    }

    @Override
    protected String optionIdAt(int index) {
        // Same list and order as optionLabels, so menu number n selects element n-1; out-of-range
        // and non-numeric choices are caught in submit.
        return context.challenge().getAvailableMethods().get(index).getId();
    }

    @Override
    protected RadiusSessionResponse selectOption(String optionId) throws ApiException {
        return context.api().selectMethod(context.sessionId(), context.state(), optionId);
    }

    @Override
    protected String optionKind() {
        // Plural word used in the no-options error message raised by renderProvided.
        return "methods";
    }

    @Override
    protected String defaultMessage() {
        return "Please select an authentication method";
    }
}
