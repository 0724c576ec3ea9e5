/*
 * Generates authorization tokens for a caller's correlation ID by sending requestCount token
 * requests, each under its own internal correlation ID. generateToken records the pending internal
 * IDs under the caller's ID, and handleTokenResponse removes each one as its reply arrives. Once
 * all the replies have succeeded, it emits one success event; the first failure instead emits a
 * failure event and drops the pending entry. When there is more than one request, the tokens are
 * collected in arrival order and indexed by the first one, so getTokens can return the whole set.
 * The maps are guarded by the instance lock, and events go either to the caller's queue or to the
 * shared dispatcher.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenGenerator 
{
    private AbstractEventSender requestSender;
    /**
     * Maps a caller correlation ID to the internal IDs still awaiting a reply. The presence of the
     * key means the request is still live.
     */
    private HashMap<CorrelationID,List<CorrelationID>> pendingRequests;
    /**
     * Maps the first token received for a request to the list of all its tokens. This is the same
     * list object as in userTokenLists, so it grows as later tokens arrive.
     */
    private HashMap<String,List<String>> tokensByFirstToken;
    /**
     * Holds the tokens gathered so far for each caller ID. It is filled only when requestCount >
     * 1, and the entry is removed once the success event is built.
     */
    private HashMap<CorrelationID,List<String>> userTokenLists;
    private final MessageListener dispatcher;

    /**
     * The number of token requests sent per generateToken call. It is read both when sending and
     * when each reply is handled.
     */
    private int requestCount;
    private final Logger logger;
    
    /**
     * The payload of each internal correlation ID. It links a reply back to the caller's ID and
     * records which attempt it was, counting from 0.
     */
    private class TokenRequestContext
    {
        public TokenRequestContext(CorrelationID cid, int seqNum)
        {
            this.seqNum = seqNum;
            this.correlationId = cid;
        }
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[cid = ");
            sb.append(correlationId.toString());
            sb.append(" seqNum = ");
            sb.append(seqNum);
            sb.append("]");
            return sb.toString();
        }
        public CorrelationID correlationId;
        public int seqNum;
    };
    
    private static final Name tokenGenerationFailureName = Name
            .getName("TokenGenerationFailure");
    private static final Name tokenGenerationSuccessName = Name
            .getName("TokenGenerationSuccess");

    public TokenGenerator(AbstractEventSender req,
                          MessageListener dispatch,
                          int sessionIndex) {
        logger = LoggerFactory.getLogger("blpapi.Session.TokenGenerator." + sessionIndex);
        
        this.requestSender = req;
        this.dispatcher = dispatch;
        this.pendingRequests = new HashMap<CorrelationID,List<CorrelationID>>();
        this.tokensByFirstToken = new HashMap<String,List<String>>();
        this.userTokenLists = new HashMap<CorrelationID,List<String>>();
        this.requestCount = 1;
    }

    public void setRequestCount(int request_count) {
        requestCount = request_count;
    }

    /**
     * Builds one token request from user and address and sends it requestCount times under fresh
     * internal IDs. For example, requestCount 3 gives IDs with seqNum 0, 1 and 2, all registered
     * under requestId. Returns requestId itself, and the result arrives later as an event.
     * Registration and sending happen under the lock, so a reply cannot be handled before its
     * pending list exists.
     */
    public CorrelationID generateToken(final CorrelationID requestId,
                                       final EventQueue eventQueue,
                                       final String user,
                                       final InetAddress address,
                                       final CorrelationCallback correlationCallback)
        throws IllegalStateException, InterruptedException {
        
        logger.log(Level.FINE, "Requested to generate token for %1$s",
                   new Object[] {requestId});
        
        TokenRequestSelection tokenReq = new TokenRequestSelection();
        tokenReq.selectGenerateTokenRequest();
        TokenRequest request = tokenReq.getGenerateTokenRequest();
        TokenUtil.addAuthorization(request, user, address);
        
        synchronized (this) {

            List<CorrelationID> tokenRequests = new ArrayList<CorrelationID>();
            pendingRequests.put(requestId, tokenRequests);

            for (int i = 0; i < requestCount; i++) {

                final CorrelationID reqId = new CorrelationID(
                        new TokenRequestContext(requestId, i));
                
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, " <-- token request %1$s for %2$s",
                            new Object[] { MessageFormatter.formatMessage(request),
                                           reqId.object() });
                }
                
                // The ID is added before sending so that the reply handler can find it and remove
                // it.
                tokenRequests.add(reqId);
                
                requestSender.sendEvent(
                        new AbstractEventSender.EventCallback() {
                            public void onMessage(
                                    SessionPlatform.RequestStatus status,
                                    ProtocolMessage responseMessage,
                                    ByteBuffer buffer) {
                                handleTokenResponse(status, responseMessage,
                                        buffer, reqId, eventQueue,
                                        correlationCallback);
                            }
                        }, null, tokenReq, reqId, null, null,
                        (short) 1214, 113L, SessionUtil.primaryTransport, SessionUtil.secondaryTransport, SessionUtil.sessionPeers);
            }
        }
        return requestId;
    }
    
    /**
     * For each caller ID that is still pending, removes its entry and hands the outstanding
     * internal IDs to the sender's cancel listener. Unknown or already-finished IDs are skipped.
     * Removing the entry also makes handleTokenResponse ignore any late reply for it.
     */
    public void cancelRequests(final List<CorrelationID> cids, final List<TypedIdentifier> transportInfo)
    {
        synchronized (this)
        {
            for (CorrelationID cid : cids)
            {
                if (!pendingRequests.containsKey(cid))
                {
                    continue;
                }
                
                List<CorrelationID> requestIds = pendingRequests.remove(cid);
                requestSender.getCancelListener().notifyCorrelated(requestIds, transportInfo);                
            }
        }        
    }

    /**
     * Returns the list held in the map itself, or null when nothing is stored under the key. Keys
     * are the first token of each multi-attempt request, the one its success event carries.
     */
    public List<String> getTokens(String firstToken) {
        
        List<String> tokens = null;
        
        synchronized (this)
        {
            tokens = tokensByFirstToken.get(firstToken);            
        }
        
        return tokens;
    }

    /**
     * Runs once per reply. Under the lock, it drops replies whose caller ID is no longer pending,
     * removes this attempt's ID, decodes the reply and decides on at most one event. The
     * correlation callback and the dispatch happen after the lock is released.
     */
    private void handleTokenResponse(SessionPlatform.RequestStatus status,
                                     ProtocolMessage responseMsg,
                                     ByteBuffer buffer, CorrelationID requestId,
                                     EventQueue eventQueue,
                                     CorrelationCallback correlationCallback) {
        
        logger.log(Level.FINE, " --> token response for requestId: %1$s", new Object[] {responseMsg.getEncodedValue()});
        
        EventBase event = null;
        
        assert requestId != null;
        // The cast holds because every internal ID created in generateToken wraps a
        // TokenRequestContext.
        TokenRequestContext contextData = (TokenRequestContext)requestId.object();
        
        synchronized (this)
        {
            if (!pendingRequests.containsKey(contextData.correlationId))
            {
                // The request has already completed, failed or been cancelled, so the reply is
                // dropped without an event.
                return;
            }
        
            List<CorrelationID> tokenRequests = pendingRequests.get(contextData.correlationId);
            tokenRequests.remove(requestId);
            
            GenerateTokenResponseChoice generateTokenRes = new GenerateTokenResponseChoice();
            BerInput input = new BerInput(buffer);
            try
            {
                SchemaEncodeHelper.encode(input, generateTokenRes);
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Failed to decode generate token response", e);
                
                event = EventFactoryRegistry.createTokenErrorEvent(
                        getErrorSource(), tokenGenerationFailureName, "TokenGenerator", 1016,
                        "IO_ERROR", "Failed to decode generate token response", null,
                        contextData.correlationId);
                
                // A decode failure ends the whole request, so replies to the remaining attempts
                // are ignored.
                pendingRequests.remove(contextData.correlationId);
            }
            
            // -----
            // The buck stops here.  Everything below this block can only execute when
            // the returned message is a GenerateTokenResponse (could be either with token 
            // or with a failure)
            
            if (event == null) 
            {
                
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, " --> token response %1$s for %2$s",
                            new Object[] {MessageFormatter.formatMessage(generateTokenRes), contextData});
                }
                
                ErrorOrTokenChoice choice = generateTokenRes.getGenerateTokenResponse();
                if ((choice != null) && (choice.isToken()))
                {
                    List<String> userTokens = null;
                    // With a single request, the token is used directly; only calls that send
                    // several requests collect a list.
                    if (requestCount > 1)
                    {
                        if (!userTokenLists.containsKey(contextData.correlationId))
                        {                        
                            userTokens = new ArrayList<String>();
                            userTokenLists.put(contextData.correlationId, userTokens);
                            // The first token to arrive becomes the key for the whole list.
                            tokensByFirstToken.put(choice.getToken(), userTokens);
                        }
                        else
                        {                            
                            userTokens = userTokenLists.get(contextData.correlationId);                            
                        }
                        
                        userTokens.add(choice.getToken());                        
                    }

                    // Token request succeeded, generate token success if we've got all the responses
                    // for this request.
                    if (tokenRequests.size() == 0)
                    {
                        // All attempts have answered. For example, with requestCount 3 and tokens
                        // A, B, C in arrival order, the success event carries A and getTokens(A)
                        // returns [A, B, C].
                        pendingRequests.remove(contextData.correlationId);
                        userTokenLists.remove(contextData.correlationId);
                        
                        event = EventFactoryRegistry.createTokenStatusEvent(
                                        getErrorSource(), tokenGenerationSuccessName,
                                        (requestCount > 1 ? userTokens.get(0) : choice.getToken()),
                                        contextData.correlationId);
                    }
                }
                else  // token request failed
                {
                    // Remove the cid from the pendingRequests map as soon as one
                    // of the requests fails.
                    pendingRequests.remove(contextData.correlationId);                    
                    
                    // These defaults are used when the reply carries neither a token nor error
                    // info.
                    int errorCode = 1016;
                    String source = "TokenGenerator";
                    String category = "UNCLASSIFIED";
                    String subcategory = null;
                    String message = "Invalid GenerateTokenResponse";
                    if ((choice != null) && (choice.isErrorInfo()))
                    {
                        ErrorInfo errorInfo = choice.getErrorInfo();
                        errorCode = errorInfo.getCode();
                        source = errorInfo.getSource();
                        category = errorInfo.getCategory();
                        subcategory = errorInfo.getSubcategory();
                        message = errorInfo.getMessage();
                    }

                    // Send token failure message on error
                    event = EventFactoryRegistry.createTokenErrorEvent(
                                getErrorSource(), tokenGenerationFailureName,
                                source, errorCode, category, message, subcategory,
                                contextData.correlationId);                    
                }
            }
        }
        
        if (event != null)
        {
            // For both success and failure, the correlation callback runs before the event is
            // dispatched.
            correlationCallback.onCorrelation(contextData.correlationId);
            dispatchEvent(event, eventQueue);            
        }
    }

    /**
     * Token error and status events take the session definitions of the admin schema as their
     * source.
     */
    static private SchemaDefinitions getErrorSource() {
        return EventFactoryRegistry.getAdminSchema().getSession();
    }

    /**
     * Events go to the caller's own queue when one was given, and to the shared dispatcher
     * otherwise.
     */
    private void dispatchEvent(EventBase event, EventQueue eventQueue) {
        if (eventQueue != null) {
            eventQueue.dispatch(event);
        }
        else
        {
            dispatcher.dispatch(event);
        }
    }
}
