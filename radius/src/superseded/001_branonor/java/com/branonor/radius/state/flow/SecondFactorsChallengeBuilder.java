/*
 * Collects a user's second factors and builds the prompt text and lookup tables for a factor
 * selection challenge. Each add method files the factor under a type name. A non-OATH type gets
 * one numbered option, in the order its first factor was added. OATH factors are kept in their own
 * list, which the strategy describes before the other types. A single counter starting at 1
 * numbers the options across both parts, and messages over 250 characters only log a warning.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.Maps;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.core.LowKeyMultiValueMap;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.factors.strategy.FactorTypePositionCounter;
import com.branonor.radius.state.factors.strategy.OATHFactorAsOptionDescriptionStrategy;
import com.branonor.radius.state.factors.strategy.OATHFactorUngrouped;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class SecondFactorsChallengeBuilder {

  /**
   * Holds every added factor grouped by type name, duplicates included, and is passed whole to the
   * challenge.
   */
  private MultiValueMap<String, FactorInfo> authTypes = new LowKeyMultiValueMap<>();
  /**
   * Description for each non-OATH type name, set only by the first factor of that type.
   */
  private Map<String, String> descriptionsByName = Maps.newHashMap();
  /**
   * Non-OATH type names in first-seen order; this order sets their option numbers after the OATH
   * part.
   */
  private List<String> typesArray = new ArrayList<>();
  /**
   * OATH factors in the order they were added, described by the strategy rather than by the
   * ungrouped path.
   */
  private List<FactorInfo> oathFactors = new ArrayList<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(SecondFactorsChallengeBuilder.class);
  private final OATHFactorAsOptionDescriptionStrategy oathTypeAsOptionStrategy;
  private final AuthenticationFlow authenticationFlow;

  private final String TYPE = "Type: ";
  /**
   * Used only to trigger a warning; the message is never cut short.
   */
  private final int MAX_ACCESS_CHALLENGE_LENGTH = 250;

  public SecondFactorsChallengeBuilder(OATHFactorAsOptionDescriptionStrategy factorTypeAsOptionStrategy, AuthenticationFlow authenticationFlow) {
    this.oathTypeAsOptionStrategy = factorTypeAsOptionStrategy;
    this.authenticationFlow = authenticationFlow;
  }

  public SecondFactorsChallengeBuilder addCall(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "call", RadiusState.OPTION_PHONE);
    return this;
  }

  public SecondFactorsChallengeBuilder addHelpdesk(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "help_desk", RadiusState.OPTION_HELP_DESK);
    return this;
  }

  public SecondFactorsChallengeBuilder addSms(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "sms", RadiusState.OPTION_SMS);
    return this;
  }

  public SecondFactorsChallengeBuilder addEmail(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "email", RadiusState.OPTION_EMAIL);
    return this;
  }

  public SecondFactorsChallengeBuilder addEmailLink(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "email_link", RadiusState.OPTION_EMAIL_LINK);
    return this;
  }

  public SecondFactorsChallengeBuilder addSmsLink(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "sms_link", RadiusState.OPTION_SMS_LINK);
    return this;
  }

  public SecondFactorsChallengeBuilder addPushAccept(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "push_accept", RadiusState.OPTION_P2A);
    return this;
  }

  public SecondFactorsChallengeBuilder addPush(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "push", RadiusState.OPTION_PC);
    return this;
  }

  public SecondFactorsChallengeBuilder addPin(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "pin", RadiusState.OPTION_PIN);
    return this;
  }

  public SecondFactorsChallengeBuilder addYubikey(FactorInfo factorInfo) {
    addFactorIfApply(factorInfo, "yubikey", RadiusState.OPTION_YUBICO_OTP);
    return this;
  }

  public SecondFactorsChallengeBuilder addBiometricFingerprint(FactorInfo factor) {
    addFactorIfApply(factor, "fingerprint", RadiusState.OPTION_BIOMETRIC_FINGERPRINT);
    return this;
  }

  public SecondFactorsChallengeBuilder addBiometricFace(FactorInfo factor) {
    addFactorIfApply(factor, "face", RadiusState.OPTION_BIOMETRIC_FACE);
    return this;
  }

  public SecondFactorsChallengeBuilder addPushSymbol(FactorInfo factor) {
    addFactorIfApply(factor, "push_accept_symbol", RadiusState.OPTION_PUSH_SYMBOL);
    return this;
  }

  /**
   * OATH factors skip addFactorIfApply, so each one is kept and none gets a description or a
   * typesArray entry here.
   */
  public SecondFactorsChallengeBuilder addOath(FactorInfo factorInfo) {
    authTypes.add("oath", factorInfo);
    oathFactors.add(factorInfo);
    return this;
  }

  public SecondFactorsChallenge build() {
    // Shared by the strategy call and the reduce below, so option numbers carry on from the OATH
    // part into the other types.
    final FactorTypePositionCounter counter = new FactorTypePositionCounter(1);
    OATHFactorUngrouped ungrouped = new OATHFactorUngrouped(authenticationFlow);

    String challengeMessage = oathTypeAsOptionStrategy.addDescriptionTo2FSelectionChallengeMessage(oathFactors, counter, TYPE, authenticationFlow);
    // Adds one numbered line per non-OATH type, in typesArray order, after the text from the OATH
    // strategy; a type with no description is dropped.
    challengeMessage = typesArray.stream()
            .map(name -> descriptionsByName.get(name))
            .filter(Objects::nonNull)
            .reduce(challengeMessage,
                    (message, description) -> message + ungrouped.addDescriptionToChallengeMessage(counter, description));
    // This is called after the message is built, so anything it adds to typesArray gets no line of
    // its own in the message.
    oathTypeAsOptionStrategy.addFirstOATHAsTypeIfApply(typesArray, oathFactors);

    // Only logs, and the long message is still returned in the challenge.
    if (challengeMessage.length() > MAX_ACCESS_CHALLENGE_LENGTH) {
      LOGGER.warn("The challenge message you are trying to send might be too long for your VPN Client, you can try modifying your uiTextBundle.properties file to get a smaller message, or you could lower the amount of second factor options you are currently using.");
    }

    return new SecondFactorsChallenge(challengeMessage, authTypes, typesArray, oathFactors);
  }

  /**
   * Because the size check comes after the add, only the first factor of a type registers its
   * description and option. For example, two "sms" factors give list sizes 1 then 2, so "sms"
   * appears once in typesArray while both factors stay in authTypes.
   */
  private void addFactorIfApply(FactorInfo factorInfo, String name, String description) {
    authTypes.add(name, factorInfo);
    if (authTypes.get(name).size() < 2) {
      descriptionsByName.put(name, description);
      typesArray.add(name);
    }
  }
}
