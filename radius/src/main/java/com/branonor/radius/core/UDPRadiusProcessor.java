package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.util.ParserUtils;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;

/**
 * Processor of radius packets.
 *
 */
public class UDPRadiusProcessor extends RadiusLibFacade.AbstractProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(UDPRadiusProcessor.class);

    private static final ConcurrentHashMap<String, ConversationLock> CONVERSATION_LOCKS = new ConcurrentHashMap<>();
    private static final long CONVERSATION_LOCK_WAIT_MS = 2000L;

    private static final class ConversationLock extends ReentrantLock
    {
        private static final long serialVersionUID = 1L;
        private int references;
    }

    private String radiusPassword;

    private ServerConfig serverConfig;

    public UDPRadiusProcessor()
    {
        this(null);
    }

    public UDPRadiusProcessor(String password)
    {
        radiusPassword = password;
        serverConfig = ServerConfig.getInstance();
    }

    public UDPRadiusProcessor(String password, ServerConfig serverConfig)
    {
        this.serverConfig = serverConfig;
        radiusPassword = password;
    }

    /**
     * Takes the next entry to process; subclasses may override it to supply entries from elsewhere.
     *
     * @return the next request or proxy response entry
     */
    protected UDPProcessingEntry nextUDPRequestEntry() throws InterruptedException
    {
        return UDPRequestEntry.takeRequestEntry();
    }

    @Override
    public void process() throws Exception
    {
        UDPProcessingEntry udpEntry;
        try
        {
            // Duplicates are skipped here, so only the first copy of a packet reaches the
            // processing below.
            do
            {
                udpEntry = nextUDPRequestEntry();
            } while ( isPacketDuplicate( udpEntry ) );
        }
        catch (InterruptedException e)
        {
            // An interrupt while the processor is inactive is treated as a normal shutdown and not
            // logged.
            if ( getActive() )
                logger.warn("UDP processor interrupted: " + e.getMessage());
            return;
        }

        DatagramPacket successProxyReply = null;

        UDPRequestEntry udpRequestEntry;
        if ( udpEntry.isResponse() )
        {
            // A proxied reply that is not an Access-Accept is relayed unchanged to the original
            // sender; only an accept continues into local processing, using the request it
            // answers.
            if ( !udpEntry.isAccessAccept() )
            {
                DatagramPacket proxyReply = udpEntry.getPacketIn();
                ServerConfig.getInstance()
                            .getServerSocket()
                            .send(new DatagramPacket(proxyReply.getData(),
                                                     proxyReply.getLength(),
                                                     udpEntry.getSocketAddress()
                            ));
                return;
            }
            successProxyReply = udpEntry.getPacketIn();
            udpRequestEntry = ((UDPResponseEntry) udpEntry).getUdpRequestEntry();
        }
        else
        {
            // If this is a request and Radius Proxy functionality is enabled
            // we need to forward the request to configured RemoteRadius Server
            udpRequestEntry = (UDPRequestEntry) udpEntry;
            // With proxying on, a new request is handed to the remote server and processed here
            // only once its response comes back as a UDPResponseEntry.
            if ( serverConfig.isProxy() )
            {
                serverConfig.processProxyRequest( udpRequestEntry, new UDPProcessingProxyResponseListener() );
                return;
            }
        }

        RadiusLibFacade.AttributesContainer req = udpRequestEntry.getAttributesContainer();
        SAAccessRequest saAccessRequest = req.getRadiusPacket();

        String userName = req.getUserName();
        // A missing User-Name becomes an empty string so the conversation key and session lookup
        // never hold null.
        if ( userName == null )
            userName = "";

        String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
        String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();

        if ( logger.isTraceEnabled() )
        {
            logPacketInfo( req, nasIP, sourceIP );
        }

        // Get state attribute (null if not present)
        byte[] stateAttr = req.getStateAttribute();

        String sessionId = null;
        if ( stateAttr != null )
        {
            sessionId = new String( stateAttr, StandardCharsets.UTF_8 );
            if ( saAccessRequest.isAuthEAPFamily() )
            {
                // For EAP the State value carries the session id followed by a tab and further
                // data; only the part before the first tab is used, or the whole value without one.
                sessionId = StringUtils.substringBefore( sessionId, "\t" );
            }
        }
        else
        {
            // Without a State attribute this is the start of an exchange, so any leftover EAP
            // session for the user is cleared.
            req.clearEapSessionIfAny(userName);
        }

        // Check if sessionId is valid UUID or empty/null
        // in case of any exception sessionId must be re-generated
        if ( sessionId != null )
        {
            try
            {
                // Any State value that is not a UUID is discarded, so a new session is created
                // instead of reusing the value.
                UUID.fromString( sessionId );
            }
            catch ( Exception e )
            {
                logger.info( "Generating new sessionId. State attribute(" + sessionId + ") cannot be parsed as UUID. " );
                logger.debug("Exception: " + e.getMessage());
                sessionId = null;
            }
        }

        RadiusClient client = RadiusClientManager.getInstance().getClient( nasIP, sourceIP );
        if ( client == null )
        {
            logger.error( "No client configuration found for ip: " + nasIP + "(" + sourceIP + "). Discarding packet silently." );
            return;
        }

        // Derive the client address used for the session from the matched client.
        String clientAddress = client.resolveClientAddress( nasIP, sourceIP );

        // Serialize packets of the same logical conversation (clientAddress/username).
        String conversation = clientAddress + "/" + userName;
        // The reference is taken before trying to lock and released in the finally block even when
        // acquisition fails, so every path pairs one reference with one release.
        ConversationLock conversationLock = referenceConversationLock( conversation );
        try
        {
            // Waits at most CONVERSATION_LOCK_WAIT_MS (2000 ms); on failure the packet is dropped
            // rather than queued, relying on the NAS to resend it. A holder that waits for the
            // user's phone does not block: the new request may offer to discard that push.
            if ( !acquire( conversationLock ) && !isWaitingAccept( clientAddress, userName ) )
            {
                // The packet is forgotten so its retransmission is not rejected as a duplicate by
                // isPacketDuplicate.
                forgetPacket( udpEntry );
                // A thread interrupted while waiting for the lock returns without logging a timeout
                if ( Thread.currentThread().isInterrupted() )
                    return;
                logger.warn( "Timed out after " + CONVERSATION_LOCK_WAIT_MS + "ms waiting to handle a request for user "
                             + userName + " from " + clientAddress + ". Discarding packet; the NAS will retransmit." );
                return;
            }
            // Runs before the session is looked up or updated with this request; a failed check
            // returns without sending any reply.
            if ( !hasValidMessageAuthenticator( saAccessRequest, client, udpRequestEntry.getSharedSecret(), udpRequestEntry ) )
                return;
            RadiusSession session = SessionManager.getOrCreateSession( sessionId, userName, clientAddress, client.getFlow(), this, udpRequestEntry, client );
            session.setUDPRequest( udpRequestEntry );
            if ( successProxyReply != null )
            {
                session.setSuccessProxyReply( successProxyReply );
            }
            String endUserIp = req.getEndUserIPAddress( session.getIpRadiusAttribute() );
            if ( endUserIp != null )
            {
                session.setEndUserIp( endUserIp );
            }

            try
            {
                // check if ipSecRequested more than maxRestarts
                if ( session.isExceededOnRestarts() || session.isIPSecReject() )
                {
                    session.getRadiusResponseHandler().sendRejectRadiusResponse( null, session );
                    return;
                }

                if ( session.isInPeapExchange() )
                {
                    session.getRadiusResponseHandler()
                           .sendChallengeRadiusResponse( null, session );
                    return;
                }

                logger.info( "Auth protocol used: " + (saAccessRequest.isAuthEAPFamily() ? "eap" : saAccessRequest.getAuthProtocol()) );

                // If it's an EAP request, we don't have a password to set
                if ( saAccessRequest.isAuthEAPFamily() )
                {
                    // radiusPassword is a field shared by later calls on this processor, so it is
                    // overwritten on every request, set to null for EAP, rather than kept from a
                    // previous one.
                    radiusPassword = null;
                    session.setEapRequestType( true );
                }
                else
                {
                    radiusPassword = req.getPassword( udpRequestEntry.getSharedSecret() );
                }

                // this should happen if both password and eap attributes are missing from radius request
                if ( !sendAccessRejectOnBrokenAccessRequest( session ) )
                {
                    SessionManager.setupAPIAccess(session);

                    // User info is not fetched from the IdP for CIAM and OIDC flows
                    if (session.getAuthFlow() != AuthFlow.CIAM &&
                            session.getAuthFlow() != AuthFlow.OIDC) {
                        SessionManager.updateUserInfoFromIdp(session);
                    }
                    saAccessRequest.addAuthenticationProtocolTo( session );
                    // start processing at the right place by retrieving the current
                    // state ( which is the first state for a new session.
                    session.getAuthStep().toNextState( session, this );
                }
            }
            catch ( Exception e )
            {
                logger.error( "Radius processing error", e );
                sendAccessReject( e.getMessage(), session );
            }
        }
        finally
        {
            // The unlock is guarded because the lock is not held after a timeout or interrupt, and
            // unlocking a ReentrantLock the thread does not own throws
            // IllegalMonitorStateException.
            if ( conversationLock.isHeldByCurrentThread() )
            {
                conversationLock.unlock();
            }
            releaseConversationLock( conversation, conversationLock );
        }
    }

    /** Reference-counts the conversation lock so concurrent packets of one user share a single instance. */
    private static ConversationLock referenceConversationLock( String conversation )
    {
        // Creation and increment happen atomically per key, so two packets of the same
        // conversation always receive the same lock instance; the count is never modified outside
        // a compute on its key.
        return CONVERSATION_LOCKS.compute( conversation, ( key, existing ) -> {
            ConversationLock lock = existing == null ? new ConversationLock() : existing;
            lock.references++;
            return lock;
        } );
    }

    private static void releaseConversationLock( String conversation, ConversationLock lock )
    {
        // The count is decremented inside compute so a concurrent referenceConversationLock for
        // the same key cannot slip between the decrement and the removal; the entry is dropped
        // only when the last holder releases, so a waiting thread never ends up locking an
        // instance that is no longer in the map.
        CONVERSATION_LOCKS.compute( conversation, ( key, existing ) -> {
            if ( --lock.references == 0 )
                return null;
            return existing;
        } );
    }

    private static boolean isWaitingAccept( String clientAddress, String userName )
    {
        RadiusSession waiting = SessionManager.lookupSessionMapping( clientAddress, userName );
        return waiting != null && waiting.getAuthStep() == RadiusSession.AuthStep.WAITING_ACCEPT;
    }

    private static boolean acquire( ReentrantLock lock )
    {
        try
        {
            return lock.tryLock( CONVERSATION_LOCK_WAIT_MS, TimeUnit.MILLISECONDS );
        }
        catch ( InterruptedException interrupted )
        {
            // The interrupt flag is restored so the caller can see, through isInterrupted, that
            // the failure came from an interrupt rather than a timeout.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean hasValidMessageAuthenticator( SAAccessRequest saAccessRequest, RadiusClient client, String sharedSecret, UDPProcessingEntry udpEntry )
    {
        // EAP Family has its own representation and version of Message Authenticator
        // ( EAP-Message and MS-Message-Authenticator) so we skip access-request by client validation
        if ( saAccessRequest.isAuthEAPFamily() )
            return true;

        if ( client.isRequireMessageAuthenticator() && !saAccessRequest.containsMessageAuthenticator() )
        {
            logger.error( String.format( "Radius Client [%s] requires Message-Authenticator attribute but it is not present in the Access-Request packet. Discarding silently.", client.getName() ) );
            return false;
        }

        // Get the raw RADIUS packet bytes for validation — must match exactly what was sent
        DatagramPacket datagramPacket = udpEntry.getPacketIn();
        // Only the received length is copied, because the datagram buffer may be larger than the
        // packet and trailing bytes would change the computed authenticator.
        byte[] bytes = Arrays.copyOfRange( datagramPacket.getData(), 0, datagramPacket.getLength() );

        if ( !saAccessRequest.hasValidMessageAuthenticator( bytes, sharedSecret ) )
            return false;

        if ( client.isLimitProxyState() && saAccessRequest.containsProxyStateWithoutMessageAuthenticator() )
        {
            logger.error( String.format( "Radius Client [%s] request contains Proxy-State attributes without a Message-Authenticator attribute. Discarding silently.", client.getName() ) );
            return false;
        }

        return true;
    }

    private boolean sendAccessRejectOnBrokenAccessRequest( RadiusSession session ) throws Exception
    {
        try
        {
            session.validate();
            // false means the request is valid and processing continues; true means a response has
            // already been produced.
            return false;
        }
        catch ( RuntimeException validationException )
        {
            session.setRejectAsAuthStep();
            // An EAP request arriving without a password is answered with a password challenge
            // instead of a reject.
            if ( session.isEapRequestType() && StringUtils.isBlank( getRadiusPassword() ) )
            {
                session.getRadiusResponseHandler()
                       .sendChallengeRadiusResponse( RadiusState.PASSWORD_CHALLENGE, session );
            }
            else
            {
                session.toNextState( validationException.getMessage() );
            }
            return true;
        }
    }

    private void logPacketInfo( RadiusLibFacade.AttributesContainer req, String nasIP, String sourceIP )
    {
        logger.trace( "Received packet from " + nasIP + "(" + sourceIP + ") with ID: " + req.getRadiusPacket().getPacketIdentifier() );
        logger.trace( "Authenticator: " + Base64.encodeBase64String( req.getRadiusPacket().getAuthenticator() ) );
        Map<String, ?> attrs = req.getAttributes();
        for ( Map.Entry<String, ?> entry : attrs.entrySet() )
        {
            String key = entry.getKey();
            if ( key.equals( "User-Password" ) )
            {
                String hexPassword = ( (List<RadiusAttribute>) entry.getValue() ).get( 0 ).getAttributeValue();
                // Each password character is masked with '*', so only the length of the decoded
                // value reaches the log.
                logger.trace( key + " --- [User-Password: " + ParserUtils.fromHex( hexPassword ).replaceAll(".", "*") + "]");
            }
            else if ( Arrays.asList( "CHAP-Password",
                                     "CHAP-Challenge",
                                     "MS-CHAP-Challenge",
                                     "MS-CHAP2-Response",
                                     "EAP-Message",
                                     "Message-Authenticator" )
                            .contains( key ) )
            {
                logger.trace( key + " --- [Hidden value]" );
            }
            else
            {
                logger.trace( key + " --- " + entry.getValue() );
            }
        }
    }

    /**
     * Rejects the request; an IPSec request is answered with a challenge instead and marked for reject.
     *
     * @param msg optional error message
     * @param session the radius session
     * @throws Exception if sending the response fails
     */
    public void sendAccessReject( String msg, RadiusSession session ) throws Exception
    {
        // When the request comes in as an IPSec_Request and we need to Reject
        // we need to Challenge the IPSec packet first and after the IPSec succeeds
        // the Radius module should send Reject anyways.
        UDPRequestEntry udpRequestEntry = session.getUDPRequest();
        if ( udpRequestEntry != null && udpRequestEntry.getAttributesContainer().isIPSecRequest() )
        {
            session.markIPSecReject();
            // this is to send challenge
            session.getRadiusResponseHandler()
                   .sendChallengeRadiusResponse(
                           (msg == null ? "" : msg + " \n") // prepend with a new line just in case if there's error message
                                   + RadiusState.CANCEL_OVER, session);
        }
        else
        {
            session.getRadiusResponseHandler().sendRejectRadiusResponse( msg, session );
        }
    }

    public String getRadiusPassword()
    {
        return radiusPassword;
    }

    public void setRadiusPassword( String radiusPassword )
    {
        this.radiusPassword = radiusPassword;
    }

    public void cleanPassword()
    {
        // Sets the password to an empty string rather than null.
        radiusPassword = "";
    }
}
