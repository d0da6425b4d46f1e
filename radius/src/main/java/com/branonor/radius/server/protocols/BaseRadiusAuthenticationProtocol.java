/*
 * Base for RADIUS authentication protocols built from a request's attributes. The constructor
 * keeps only the vendor-specific attributes and resolves the vendor from them against the
 * supported vendor list. Subclasses read sub-attributes through
 * findVendorSpecificAttributeOrDefault. They also supply a name, a rule for choosing between two
 * candidate protocols, request and response hooks, and the class name of an API access
 * implementation. getAuthApiAccess creates that implementation by reflection and falls back to
 * NullAuthApiAccess on failure. obtainProxyResponseHandlerOrDefault lets the resolved vendor wrap
 * a response handler according to the client's configured flow.
 */
package com.branonor.radius.server.protocols;

import com.google.common.collect.Lists;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.NullAuthApiAccess;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.core.UDPResponseEntry;
import com.branonor.radius.server.protocols.vendors.Cisco;
import com.branonor.radius.server.protocols.vendors.Vendor;
import com.branonor.radius.server.protocols.vendors.VendorResolver;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.VendorSpecificAttribute;

public abstract class BaseRadiusAuthenticationProtocol {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseRadiusAuthenticationProtocol.class);

  private List<VendorSpecificAttribute> attributes;
  private Vendor vendor;
  private RadiusClient radiusClient;

  /**
   * Vendors offered to VendorResolver; the list holds only Cisco.
   */
  private static List<Vendor> SUPPORTED_VENDORS = Lists.newArrayList(
      new Cisco() //, Add another supported vendor here
  );

  public BaseRadiusAuthenticationProtocol(List attributes, RadiusClient radiusClient) {
    this.attributes = filterVendorSpecificAttributes(attributes);
    this.radiusClient = radiusClient;
    // Runs after the attributes field is assigned, because resolution reads the already filtered
    // list.
    this.vendor = new VendorResolver(SUPPORTED_VENDORS).resolve(this.attributes);
  }


  /**
   * Returns the first attribute whose child vendor id matches and that carries a sub-attribute of
   * subType, or defaultValue when none matches, including when the list is empty.
   */
  protected final VendorSpecificAttribute findVendorSpecificAttributeOrDefault(
      int vendorId, int subType, VendorSpecificAttribute defaultValue) {
    return attributes.stream()
        .filter(attribute -> attribute.getChildVendorId() == vendorId)
        .filter(attribute -> attribute.getSubAttribute(subType) != null)
        .findFirst()
        .orElse(defaultValue);
  }

  // Methods to implements

  public abstract String printName();

  public abstract BaseRadiusAuthenticationProtocol challengeWith(
      BaseRadiusAuthenticationProtocol anotherProtocol);

  public abstract void onUDPRequestNewEntry(UDPRequestEntry udpRequestEntry, RadiusSession radiusSession);

  public abstract void verifyResponse(UDPResponseEntry udpResponseEntry) throws Exception;

  protected abstract String getApiAccessClassName();

  protected RadiusClient getRadiusClient() {
    return radiusClient;
  }

  public final IAuthAPIAccess getAuthApiAccess(RadiusSession session) {
    return getAuthApiAccessWithoutProperties(session);
  }

  private IAuthAPIAccess getAuthApiAccessWithoutProperties(final RadiusSession session) {
    try {
      // The named class needs a public constructor taking (IdPAPIEndpoint, ISessionContext); the
      // session itself is passed as the context and supplies the endpoint through its client.
      return (IAuthAPIAccess) Class.forName(getApiAccessClassName())
          .getConstructor(IdPAPIEndpoint.class, ISessionContext.class)
          .newInstance(session.getRadiusClient().getIdPAPIEndpoint(), session);
    } catch (Exception exc) {
      // A failed class lookup, a missing constructor or an exception in the constructor is logged,
      // and the call returns a NullAuthApiAccess instead of propagating it.
      logNotRecoverableError(exc);
      return new NullAuthApiAccess();
    }
  }

  private void logNotRecoverableError(Exception exc) {
    LOGGER.error("Error getting AuthApiAccess for protocol [" + printName() + "].", exc);
  }

  private List<VendorSpecificAttribute> filterVendorSpecificAttributes(final List attributes) {
    // The exact class comparison keeps only plain VendorSpecificAttribute instances, so subclasses
    // of it are dropped.
    return (List) attributes.stream()
        .filter(attribute -> VendorSpecificAttribute.class.equals(attribute.getClass()))
        .collect(Collectors.toList());
  }

  public RadiusResponseHandler obtainProxyResponseHandlerOrDefault(final RadiusResponseHandler radiusResponseHandler) {
    LOGGER.debug("obtainProxyResponseHandlerOrDefault -> Vendor : " + vendor.printName());
    // The flow object is created anew from the client's flow setting on each call.
    return vendor.obtainProxyResponseHandlerOrDefault(
        radiusResponseHandler,
        AuthenticationFlowFactory.getInstance().create(radiusClient.getFlow())
    );
  }
}
