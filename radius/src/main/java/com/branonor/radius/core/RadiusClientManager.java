package com.branonor.radius.core;

import com.google.gson.Gson;
import com.branonor.radius.util.ParserUtils;

import inet.ipaddr.Address;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.tinyradius.attribute.RadiusAttribute;

/**
 * Holds all the code and information to ascertain if a request is valid / authorized, and if used to extract any information associated with a request - Radius Client
 */
public class RadiusClientManager {

  private static final Logger logger = LoggerFactory.getLogger (RadiusClientManager.class);

  /**
   * Kept sorted by IP range, then by descending identifier count; lookups take the first enabled
   * match, so this order decides which client wins.
   */
  private List <RadiusClient> radiusClients = null;
  /**
   * Keyed by the client's raw IP text, so a pattern hit can be looked up again as an exact IP
   * match.
   */
  private final Map <String, Pattern> patternCache = new LinkedHashMap <> ();
  private Map <String, RadiusClient> nasIpAuthFlowMap = new LinkedHashMap <> ();
  /**
   * Shared by all getClient calls: the last non-null attribute map stays in use for later calls
   * that pass none, or pass null.
   */
  private MultiValueMap <String, ?> persistedAttributes = null;

  private static RadiusClientManager instance = null;

  public synchronized static RadiusClientManager getInstance ( ) {
    if ( instance == null ) {
      instance = new RadiusClientManager ();
    }
    return instance;
  }

  /**
   * Drops the singleton and the RadiusClient cache so the next instance parses the clients again
   * from the stored configuration.
   */
  public synchronized static void reload ( ) {
    RadiusClientManager.instance = null;
    RadiusClient.clearCacheFor (RadiusClient.class);
    getInstance ();
  }

  private RadiusClientManager ( ) {
    loadRadiusClients ();
  }

  /**
   * Loads the configured Radius Clients and orders them by IP range and number of identifiers
   */
  private void loadRadiusClients ( ) {
    Map <String, RadiusClient> flowMap = parseClientFlowMap ();
    this.radiusClients = new ArrayList <> ();
    this.radiusClients.addAll (flowMap.values ());
    // Parsed clients enter the id cache only through getId, so new clients don't reuse their ids
    this.radiusClients.forEach (IDPojo::getId);
    // Sorting after adding is needed because lookups stop at the first match.
    this.radiusClients = orderRadiusClientsByIPAndIdentifiersSize ();
  }

  public List <RadiusClient> getRadiusClients ( ) {
    return this.radiusClients;
  }

  public RadiusClient getClient (String ip, MultiValueMap <String, ?> attributes) {
    if ( attributes != null ) {
      // Before any attributes arrive, a client that has identifiers does not match.
      persistedAttributes = attributes;
    }

    Optional <RadiusClient> optClient = getRadiusClientByIdentifierAndIPForRequest (ip);

    if ( optClient.isEmpty () ) {

      //Try to match by pattern
      Optional <String> optPattern = patternCache.entrySet ().stream ().filter (pattern -> pattern.getValue ().matcher (ip).matches ()).findFirst ().map (pattern -> pattern.getKey ());

      if ( !optPattern.isEmpty () ) {
        // The pattern key is the client's own IP text, so this lookup finds it through the exact
        // equalsIgnoreCase branch.
        optClient = getRadiusClientByIdentifierAndIPForRequest (optPattern.get ());
      }

      //If all fails, try to grab a wildcard containing ip
      if ( optClient.isEmpty () ) {
        optClient = getRadiusClientByIdentifierAndIPForRequest ("*");
      }

      //Try to grab clean IPv4 wildcard (0.0.0.0/0)
      if ( optClient.isEmpty () ) {
        optClient = getRadiusClientByIdentifierAndIPForRequest ("0.0.0.0/0");
      }

      if ( optClient.isEmpty () ) {

        logger.trace ("Radius client not found for request: " + ip);
        return null;
      }
    }

    //In proxy mode, every client not using the PASSWORD flow is forced to the PUSHACCEPT flow.
    if ( ServerConfig.getInstance ().isProxy () && !optClient.get ().getFlow ().equals (AuthFlow.PASSWORD) ) {
      // A copy takes the flow, so the stored client keeps its own.
      optClient = Optional.of (optClient.get ().clone ());
      optClient.get ().setFlow (AuthFlow.PUSHACCEPT);
    }

    return optClient.get ();
  }

  public RadiusClient getClient (String nasIP, String sourceIP, MultiValueMap <String, ?> attributes) {

    if ( !StringUtils.isBlank (nasIP) ) {

      RadiusClient c = getClient (nasIP, attributes);

      // A client flagged to use the source IP sends the lookup on to the source address even when
      // the NAS IP matched.
      if ( c != null && !c.isUseSourceIP () ) {
        return c;
      }
    }

    return getClient (sourceIP, attributes);
  }

  public RadiusClient getClient (String nasIP, String sourceIP) {
    return getClient (nasIP, sourceIP, persistedAttributes);
  }

  public RadiusClient getClient (String ip) {
    return getClient (ip, persistedAttributes);
  }

  /**
   * Checks that every identifier attribute of the client is present
   * in the incoming request attributes with the same value (case insensitive)
   */
  private boolean identifierAttributesMatch (RadiusClient client) {
    boolean bMatch = true;
    Iterator <AcceptIdentifierAttribute> iter = client.getAcceptIdentifierAttributes ().iterator ();
    while ( iter.hasNext () && bMatch ) {
      AcceptIdentifierAttribute identifier = iter.next ();
      String idKey = identifier.getIdpFieldName ();
      String idValue = identifier.getAttributeValue ();
      // Only the first value for each field name is compared; a missing field means no match.
      Optional <RadiusAttribute> attribute = Optional.ofNullable (persistedAttributes == null ? null : (RadiusAttribute) persistedAttributes.getFirst (idKey));

      if ( attribute.isEmpty () ) {
        bMatch = false;
      } else if ( !attribute.get ().getAttributeValue ().equalsIgnoreCase (idValue) ) {
        bMatch = false;
      }
    }

    return bMatch;
  }

  /**
   * Checks to see if this client has exactly the same set of identifiers
   * as the given list
   */
  private boolean areIdentifiersEqual (RadiusClient client, List <AcceptIdentifierAttribute> identifiers) {
    boolean bMatch = true;

    // Sizes must be equal; together with the loop below, every client identifier must be found in
    // the list, so equal sets with no duplicates match.
    if ( (client.getAcceptIdentifierAttributes ().isEmpty () && !identifiers.isEmpty ()) || client.getAcceptIdentifierAttributes ().size () != identifiers.size () ) {
      bMatch = false;
    }

    Iterator <AcceptIdentifierAttribute> iter = client.getAcceptIdentifierAttributes ().iterator ();
    while ( iter.hasNext () && bMatch ) {
      AcceptIdentifierAttribute clientIdentifier = iter.next ();
      boolean bFound = false;

      Iterator <AcceptIdentifierAttribute> iter2 = identifiers.iterator ();
      while ( iter2.hasNext () && !bFound ) {
        AcceptIdentifierAttribute identifier = iter2.next ();
        if ( clientIdentifier.equals (identifier) ) {
          bFound = true;
        }
      }

      if ( !bFound ) {
        bMatch = false;
      }
    }

    return bMatch;
  }

  private Map <String, RadiusClient> parseClientFlowMap ( ) {

    // A non-empty map is returned as is; invalidateClientFlowMap forces the next call to parse
    // again.
    if ( !this.nasIpAuthFlowMap.isEmpty () ) {
      return this.nasIpAuthFlowMap;
    }

    String nasIpMapStr = ServerConfig.getInstance ().getServerConfig (RadiusConstant.CLIENTS);
    Map <String, RadiusClient> flowMap = ParserUtils.parseClients (nasIpMapStr);

    // The pattern cache is rebuilt from the same parsed set so the two always agree.
    this.updatePatternCache (flowMap.values ());
    this.nasIpAuthFlowMap = flowMap;

    return flowMap;
  }

  public void persistClientProperties ( ) {
    Map <String, RadiusClient> flowMap = new LinkedHashMap <> ();
    for ( RadiusClient client : this.radiusClients ) {
      client.resetCleanAttributes ();

      Optional <? extends Endpoint> defaultEndpoint;

      if ( client.getFlow () == AuthFlow.CIAM ) {
        defaultEndpoint = CIAMEndpointManager.getInstance ().getEnabledDefaultCiamEndpoint ();
      } else {
        defaultEndpoint = IdPEndpointManager.getInstance ().getEnabledDefaultApiEndpoint ();
      }

      // Verify assigned endpoint of client
      if ( client.getEndpointId () == -1 ) {

        if ( defaultEndpoint.isPresent () ) {
          client.setEndpointId (defaultEndpoint.get ().getId ());
          logger.info ("Client [" + client.getName () + "] didn't had an API endpoint set, a default enabled one has been set. ");
        } else {
          client.setEndpointId (-1);
          client.setEnabled (false);
          logger.info ("Client [" + client.getName () + "] has been disabled due to not having a API endpoint available. ");
        }

      } else {

        Endpoint endpoint;

        if ( client.getFlow () == AuthFlow.CIAM ) {
          endpoint = CIAMEndpointManager.getInstance ().getCiamEndpointById (client.getEndpointId ());
        } else {
          endpoint = IdPEndpointManager.getInstance ().getIdPAPIEndpointById (client.getEndpointId ());
        }

        if ( !endpoint.isEnabled () ) {
          if ( defaultEndpoint.isPresent () ) {
            client.setEndpointId (defaultEndpoint.get ().getId ());
            logger.info ("Client [" + client.getName () + "] had a disabled API endpoint set, a default enabled one has been set. ");
          } else {
            client.setEndpointId (-1);
            client.setEnabled (false);
            logger.info ("Client [" + client.getName () + "] has been disabled due to not having a API endpoint available. ");
          }
        }
      }

      //Update the flow map.
      flowMap.put (client.getId ().toString (), client);
    }//For each radius client

    //Update the db configuration value
    Gson gson = new Gson ();

    // Stored as JSON under the clients key; reload() below builds the manager again from this
    // value.
    ServerConfig.getInstance ().addOrUpdateConfiguration (RadiusConstant.CLIENTS.getName (), gson.toJson (flowMap));

    //Forces the manager to reload the clients from the configuration
    invalidateClientFlowMap ();

    //Updates / resets the pattern cache
    updatePatternCache (this.radiusClients);

    //Recreates the manager instance from the stored configuration
    reload ();
  }

  public void addClient (RadiusClient radiusClient) {
    // Any reference to the old list held by a caller is no longer updated, because a newly sorted
    // copy replaces it.
    this.radiusClients.add (radiusClient);
    this.radiusClients = orderRadiusClientsByIPAndIdentifiersSize ();
  }

  /**
   * The index refers to the current sorted order, not the order in which clients were added.
   */
  public void removeClient (int index) {
    if ( index > -1 && index < this.radiusClients.size () ) {
      this.radiusClients.remove (index);
      this.radiusClients = orderRadiusClientsByIPAndIdentifiersSize ();
    } else {
      logger.error ("Failed to remove a out of range client index: " + index);
    }
  }

  private void invalidateClientFlowMap ( ) {
    nasIpAuthFlowMap.clear ();
  }

  /**
   * Best effort to find an enabled RadiusClient matching the request IP and the attributes included in a request, returns an empty Optional if none matches
   */
  public Optional <RadiusClient> getRadiusClientByIdentifierAndIPForRequest (String requestIp) {
    Optional <RadiusClient> radiusClient = Optional.empty ();
    Iterator <RadiusClient> iter = radiusClients.iterator ();
    while ( iter.hasNext () && radiusClient.isEmpty () ) {
      RadiusClient client = iter.next ();
      String clientIp = client.getIp ();

      //If its disabled, skip it.
      if ( !client.isEnabled () ) {
        // Disabled clients never match, even on an exact IP.
        continue;
      }

      if (
        //Exact match first
        clientIp.equalsIgnoreCase (requestIp)

        //Otherwise, for a non wildcard client, check whether its subnet contains the IP

        || ( !isWildcard (clientIp)
          && client.getIpRange ().contains (new IPAddressString (requestIp))
        )

      ) {
        // An IP match whose identifiers fail does not stop the search; later, less specific
        // clients are still tried.
        if ( identifierAttributesMatch (client) ) {
          radiusClient = Optional.of (client);
        }
      }
    }

    return radiusClient;
  }

  /**
   * Validates both if the IP addresses match or collide and the set of identifier attributes
   */
  public Optional <RadiusClient> getRadiusClientByIdentifierAndIP (String ip, List <AcceptIdentifierAttribute> identifiers) {
    Optional <RadiusClient> ret = Optional.empty ();

    IPAddressString incomingIP = new IPAddressString (ip);
    Iterator <RadiusClient> iter = radiusClients.iterator ();
    while ( iter.hasNext () && ret.isEmpty () ) {
      RadiusClient client = iter.next ();
      String clientIp = client.getIp ();

      //The IPs match when equal, when both are wildcards, or when two non wildcard ranges collide; then the identifiers must be equal
      if ( clientIp.equalsIgnoreCase (ip) || ( isWildcard (clientIp) && isWildcard (ip) ) || ( !isWildcard (clientIp) && !isWildcard (ip) && existIpCollision (client.getIpRange (), incomingIP) ) ) {
        if ( areIdentifiersEqual (client, identifiers) ) {
          ret = Optional.of (client);
        }
      }
    }

    return ret;
  }

  private boolean isWildcard (String ip) {
    // Three spellings count as "any address", compared case-insensitively.
    return "*".equalsIgnoreCase (ip) || "0.0.0.0/0".equalsIgnoreCase (ip) || "*.*.*.*".equalsIgnoreCase (ip);
  }

  /**
   * Tests if the clientSubnet overlaps with the incomingSubnetOrIp by either belonging to it or vice versa
   */
  private boolean existIpCollision (IPAddressString clientSubnet, IPAddressString incomingSubnetOrIpAddress) {
    return clientSubnet.contains (incomingSubnetOrIpAddress) || incomingSubnetOrIpAddress.contains (clientSubnet);
  }

  /**
   * Returns the Radius Clients ordered by their IP range address.
   * Radius clients with the same IP range are ordered by descending number of identifiers
   */
  private List <RadiusClient> orderRadiusClientsByIPAndIdentifiersSize ( ) {
    List <RadiusClient> ordered = new ArrayList <> (this.radiusClients);

    Collections.sort (ordered, new Comparator <RadiusClient> ( ) {

      @Override
      public int compare (RadiusClient c1, RadiusClient c2) {
        // For the same range, a client with more identifiers comes first, so a more specific
        // client is matched before a general one on the same range.
        if ( c1.getIpRange ().equals (c2.getIpRange ()) ) {
          if ( c2.getAcceptIdentifierAttributes ().size () > c1.getAcceptIdentifierAttributes ().size () ) {
            return 1;
          } else if ( c2.getAcceptIdentifierAttributes ().size () < c1.getAcceptIdentifierAttributes ().size () ) {
            return -1;
          } else {
            return 0;
          }
        } else {


          try {
            IPAddress one = c1.getIpRange ().getAddress ();
            IPAddress two = c2.getIpRange ().getAddress ();

            // Ranges with no parsable address sort last; a failure in comparison counts as equal.
            if ( one == null ) return 1;
            if ( two == null ) return -1;

            return Address.ADDRESS_HIGH_VALUE_COMPARATOR.compare (one, two);

          } catch ( Exception e ) {
            return 0;
          }
        }

      }
    });
    return ordered;
  }

  /**
   * Prepare the pattern cache to look for simpler/faster wildcards ip*
   */
  private void updatePatternCache (Collection <RadiusClient> values) {
    patternCache.clear ();

    for ( RadiusClient one : values ) {

      //Ignore wildcard
      if ( "*".equalsIgnoreCase (one.getIp ()) ) {
        continue;
      }

      if ( one.getIp ().contains ("*") ) {
        String p = one.getIp ().replace (".", "\\.").replace ("*", ".*");
        patternCache.put (one.getIp (), Pattern.compile (p));
      }
    }
  }

  /**
   * Finds the radius client matching the given ip (or a cached ip pattern matching it) and exactly the given identifiers.
   * Does not fall back to the default wildcard client.
   */
  public Optional <RadiusClient> getClientByIpAndIdentifiersListNoReturnDefaultClient (String ip, List <AcceptIdentifierAttribute> identifiers) {
    Optional <RadiusClient> optClient = getRadiusClientByIdentifierAndIP (ip, identifiers);

    if ( optClient.isEmpty () ) {

      //Try to match by pattern
      Optional <String> optPattern = patternCache.entrySet ().stream ().filter (pattern -> pattern.getValue ().matcher (ip).matches ()).findFirst ().map (pattern -> pattern.getKey ());

      if ( !optPattern.isEmpty () ) {
        optClient = getRadiusClientByIdentifierAndIP (optPattern.get (), identifiers);
      }

      // There is no fallback to wildcard clients here, unlike getClient.
      return optClient;
    }

    return optClient;
  }

  public boolean existsClientUsingEndpointById (int endpointId) {
    // Disabled clients are ignored, so an endpoint used only by disabled clients reports as
    // unused.
    return radiusClients.stream ().anyMatch (c -> c.isEnabled () && c.getEndpointId () == endpointId);
  }
}
