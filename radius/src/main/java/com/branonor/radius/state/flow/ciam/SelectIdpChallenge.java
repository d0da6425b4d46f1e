package com.branonor.radius.state.flow.ciam;

import java.util.List;
import java.util.stream.Collectors;

import org.secureauth.ciam.client.ApiException;
import org.secureauth.ciam.model.RadiusAvailableIDP;
import org.secureauth.ciam.model.RadiusSessionResponse;

/**
 * Strategy for {@code action=select_idp}. Lists the IDPs returned in the challenge and
 * submits the user's numeric choice.
 *
 * <p>The matching IDP is located by list index. The selection handling itself lives in
 * {@link SelectionChallenge}.
 */
public class SelectIdpChallenge extends SelectionChallenge {

    public SelectIdpChallenge(CiamChallengeContext context) {
        super(context);
    }

    @Override
    protected List<String> optionLabels() {
        List<RadiusAvailableIDP> idps = context.challenge().getAvailableIdps();
        // Null is passed through so renderProvided can raise its "no matching idps" error instead
        // of failing here.
        return idps == null ? null
                : idps.stream().map(RadiusAvailableIDP::getName).collect(Collectors.toList());
    }

    @Override
    protected String optionIdAt(int index) {
        // Indexes the same list optionLabels listed, so the number shown maps to the same IDP; an
        // out-of-range index throws IndexOutOfBoundsException, which submit treats as an invalid
        // choice. A null list throws NullPointerException, which submit does not catch.
        return context.challenge().getAvailableIdps().get(index).getId();
    }

    @Override
    protected RadiusSessionResponse selectOption(String optionId) throws ApiException {
        return context.api().selectIdp(context.sessionId(), context.state(), optionId);
    }

    @Override
    protected String optionKind() {
        // Inserted into the error text, for example "No matching idps found for this identifier:
        // ...".
        return "idps";
    }

    @Override
    protected String defaultMessage() {
        return "Please select an identity provider";
    }
}
