/*
 * Tracks requests that remote clients make to a locally registered service, from dispatch to final
 * response. sendResolveRequest and sendServiceRequest give each request a fresh CorrelationID,
 * record it in two maps while holding lock, then dispatch a REQUEST event to eventQueue outside
 * the lock. sendResponse2 routes the application's reply by the name of its root element to the
 * permission path or the service path. Each path finds the pending record by correlation id,
 * BER-encodes a protocol message, sends it through sender to the requesting user and drops the
 * record from both maps once the response is final. cancelRequest and cancelAllRequests drop
 * records and post RequestFailure status events; after construction, every access to the two maps
 * happens inside synchronized(lock), which keeps them in step.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks requests from remote clients to a locally registered service.
 *
 * Topic resolution and service requests are handed to the session as request
 * events; the responses are matched back to the pending requests and sent to
 * the requesting client.
 */
public class ResponseManager implements RequestHandler {	
    
	/**
     *	Base class for a pending request.
     */
    private static abstract class PendingRequest
    {
    	/**
    	 * Common state for a pending request. The correlation id keys pendingByCorrelationId, and the (user, context
    	 * id) pair keys pendingByUserContext.
    	 */
    	private CorrelationID correlationId;
	    /**
	     * The client's own id for this request. It is written into each response message as its
	     * encoded value and, with user, it forms the key used for cancellation.
	     */
	    private long contextId;	    
	    /**
	     * The requesting client; responses are sent to it through sender.sendMessageOn.
	     */
	    private CompositeId user;
	    
    	public PendingRequest(
    		CorrelationID correlationId, 
    		long contextId, 
    		CompositeId user)
	    {
		    this.correlationId = correlationId;
		    this.contextId = contextId;				
		    this.user = user;
	    }
			    
		public CorrelationID getCorrelationId() {
			return correlationId;
		}
		public CompositeId getUser() {
			return user;
		}
	    public long getContextId() {
			return contextId;
		}
    }
    
    private static class PendingServiceRequest extends PendingRequest
    {
        /**
         * The operation the request named. sendServiceResponse compares it by reference with the
         * response's message type, so a reply must carry this same OperationImpl instance.
         */
        private OperationImpl operation;

        public PendingServiceRequest(
        	CorrelationID correlationId, 
        	long contextId, 
        	CompositeId user,
        	OperationImpl operation)
        {
            super(correlationId, contextId, user);
            this.operation = operation;
        }

        public OperationImpl getOperation() {
            return operation;
        }       
    }
	
    /**
     * A resolve request for a list of topics. It stays pending until every occurrence of every
     * topic has been answered by permission responses.
     */
    private static class PendingPermissionRequest extends PendingRequest {
        // Counts how many responses are still expected for each topic.
       
        public PendingPermissionRequest(        		
        		CorrelationID correlationId,
        		long contextId,
        		CompositeId user,
                List<String> topics) {
        	
            super(correlationId, contextId, user);

            // topicCounts is already initialised here, because field initialisers run right after super()
            // and before this loop. Repeated topics raise the count. Example: [A, B, A] gives A=2,
            // B=1.
            for (String topic : topics) {
                // put returns the previous value, so the first occurrence stores 1 and returns
                // null; a later occurrence overwrites that 1 with the old count plus one.
                Integer prevCount = topicCounts.put(topic, 1);
                if (prevCount != null) {
                    topicCounts.put(topic, new Integer(prevCount.intValue() + 1));
                }
            }


        }

        /**
         * Returns the live table rather than a copy. sendPermissionResponse decrements and removes
         * entries in place, and restoreTopicCounts adds them back.
         */
        public Hashtable<String, Integer> getTopicCounts() {
            return topicCounts;
        }

        // Map of (topic -> number of responses for that topic)
        private Hashtable<String, Integer> topicCounts = new Hashtable<String, Integer>();
    };

    /**
     * Key of pendingByUserContext. The TreeMap orders and matches keys only through the comparator in the
     * constructor, not through equals or hashCode.
     */
    private static class RequestKey {
    	public RequestKey(CompositeId user, long contextId) {
			this.user = user;
			this.contextId = contextId;
		}
    public CompositeId user;
    public long contextId;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			// Folds the 64-bit contextId into an int by XOR of its high and low halves. Example:
			// contextId 0x100000002 gives 0x100000003, which truncates to 3.
			result = prime * result + (int) (contextId ^ (contextId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RequestKey other = (RequestKey) obj;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			if (contextId != other.contextId)
				return false;
			return true;
		}
    }
    
    /**
     * A response whose root element has this name takes the permission path in sendResponse2; any
     * other name takes the service path.
     */
    private static final Name PERMISSION_RESPONSE                 = Name.getName("PermissionResponse");
    private static final Name RESOLVED_TOPIC                      = Name.getName("resolvedTopic");
    private static final Name TOPIC                               = Name.getName("topic");
    private static final Name TOPICS                              = Name.getName("topics");
    private static final Name REASON                              = Name.getName("reason");
    private static final Name SOURCE                              = Name.getName("source");
    private static final Name CATEGORY                            = Name.getName("category");
    private static final Name SUBCATEGORY                         = Name.getName("subcategory");
    private static final Name DESCRIPTION                         = Name.getName("description");
    private static final Name RESULT                              = Name.getName("result");
    private static final Name TOPIC_PERMISSIONS                   = Name.getName("topicPermissions");
    private static final Name PERMISSIONS                         = Name.getName("permissions");
    private static final Name PERMISSION_SERVICE                  = Name.getName("permissionService");
    private static final Name EIDS                                = Name.getName("eids");
    /**
     * Used as the message type of the status events that report cancelled requests.
     */
    private static final Name REQUEST_FAILURE                     = Name.getName("RequestFailure");
    
    /**
     * Receives the outgoing REQUEST events and the cancellation status events.
     */
    private MessageListener eventQueue;

    /**
     * Passed to AdminEventsUtil so that the permission request and status events are built against
     * the loaded schema.
     */
    private SchemaDefinitions                    schemaSource;

    // Pending requests by correlation id and by (user, context id).
    private Hashtable<CorrelationID, PendingRequest>         pendingByCorrelationId;
    private TreeMap<RequestKey, PendingRequest> pendingByUserContext;
    /**
     * Delivers encoded responses to the requesting user.
     */
    private SessionPlatform sender;
    /**
     * Guards both pending maps, so an entry is added to or removed from both together.
     */
    private Object lock;
    private Logger logger;

    /**
     *	Constructor
     *
     * @param eventQueue	queue that receives the request events.
     */
    public ResponseManager(
    		MessageListener eventQueue,
    		SchemaDefinitions schemaSource,
    		SessionPlatform sender,
    		int connectionHandleId)
    {   
    	// The connection handle id is part of the logger name, so each connection's manager logs
    	// under its own name.
    	logger = LoggerFactory.getLogger("blpapi.Session.ResponseManager." + connectionHandleId);
        lock = new Object();
        pendingByCorrelationId = new Hashtable<CorrelationID, PendingRequest>();
        // Orders by user getKey().id(), then getGeneration(), then context id. Users equal in both of the first
        // two therefore share one key space, which cancelAllRequests() uses to select a range. Keys must hold a
        // non-null user.
        pendingByUserContext = new TreeMap<RequestKey, PendingRequest>(new Comparator<RequestKey>() {
			public int compare(RequestKey o1, RequestKey o2) {
				if ( o1.user.getKey().id() != o2.user.getKey().id())
					return o1.user.getKey().id() < o2.user.getKey().id() ? -1 : 1;
				else if ( o1.user.getGeneration() != o2.user.getGeneration())
					return o1.user.getGeneration() < o2.user.getGeneration() ? -1 : 1;
				else if ( o1.contextId != o2.contextId)
					return o1.contextId < o2.contextId ? -1 : 1 ;
				else
					return 0;
			}
		});
        this.eventQueue	= eventQueue;
        this.schemaSource = schemaSource;
        this.sender = sender;
    }

    /**
     * Registers a PermissionRequest for the topics and dispatches it. The record is stored before
     * dispatch, so a response produced while the event is handled already finds it.
     */
    public void sendResolveRequest(
            ArrayList<String>            topics,
            Integer                  uuid,
            Integer                  applicationId,
            Integer                  seatType,
            String                   userName,
            String                   appName,
            String                   hostName,
            String                   deviceAddress,
            long                        contextId,
            CompositeId                 user)
    {
        // The log line is built only when FINE is enabled, so no string work is done otherwise.
        if (logger.isLoggable(Level.FINE))
        {

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(user.toString());
            strBuilder.append(" --> Resolve request ");
            strBuilder.append("topics=[");
            for (int i = 0; i < topics.size(); i++) {
                strBuilder.append(topics.get(i) + " ");
            }
            strBuilder.append("]");
            strBuilder.append(" uuid=" + uuid);
            strBuilder.append(" appliationId=" + applicationId);
            strBuilder.append(" seatType=" + seatType);
            strBuilder.append(" userName=" + userName);
            strBuilder.append(" appName=" + appName);
            strBuilder.append(" deviceAddress=" + deviceAddress);
            strBuilder.append(" contextId=" + contextId);
            logger.fine(strBuilder.toString());
        }

        // A fresh id for this request. The application's response must carry it back, since
        // sendPermissionResponse looks the request up by it.
        CorrelationID cid = new CorrelationID();

        // Build a PermissionRequest event for distribution
        EventImpl event = AdminEventsUtil.createPermissionRequestEvent(schemaSource,
                topics,
                uuid,
                applicationId,
                seatType,
                userName,
                appName,
                hostName,
                deviceAddress,
                cid);

        ElementImpl topicsElement = (ElementImpl)event.getElement(TOPICS);
        
        assert(topicsElement != null);
        
        synchronized (lock) {
            // Add it to the set of pending requests
            PendingPermissionRequest permReq = new PendingPermissionRequest( cid, contextId, user, topics);
            // Both maps hold the same record. If the same user sends a second request with the
            // same context id, the TreeMap entry is replaced by the newer record, while the
            // correlation map keeps both.
            pendingByCorrelationId.put(cid, permReq);
            pendingByUserContext.put(new RequestKey(user, contextId), permReq);
        }
		  
        // Dispatched after the lock is released, so the queue call never runs while lock is held.
        eventQueue.dispatch(
                EventFactory.createSingleItemEvent(Event.EventType.REQUEST, event));    
    }
	    
    /**
     * Same pattern as sendResolveRequest for an operation request. The element is wrapped in an
     * EventImpl that carries the new correlation id and the service, so the reply can be matched
     * to the pending record.
     */
    public void sendServiceRequest(
            ElementImpl                  element,
            RequestMessage                 service,
            OperationImpl                  operation,
            long                        contextId,
            CompositeId                 user)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.log( Level.FINE, "%1$s  --> Service request (service=%2$s operation=%3$s contextId=%4$d) %5$s",
                    new Object[] {
                        user, service.name(), operation.name(),
                        contextId,
                        element});
        }

        // A fresh id for this request; the application's response must carry it so that
        // sendServiceResponse can find the record.
        CorrelationID correlationId = new CorrelationID();
        
        synchronized(lock) {
            PendingServiceRequest serviceReq = new PendingServiceRequest(
                correlationId, contextId, user, operation);
            pendingByCorrelationId.put(correlationId, serviceReq);
            pendingByUserContext.put(new RequestKey(user, contextId), serviceReq);
       }
       
        // The event is built outside the lock, after the record is stored.
        EventImpl message = new EventImpl(element, correlationId, null, service);
        eventQueue.dispatch(
           EventFactory.createSingleItemEvent(
            Event.EventType.REQUEST, 
            message));
        
    }
    	
    /**
     * Entry point for the application's replies. Anything that is not a valid ResponseEvent is
     * rejected before any pending state is touched. isPartial true means more responses will
     * follow for the same request.
     */
    public void sendResponse2(EventBase event, boolean isPartial) throws IOException  {

         if (!(event instanceof ResponseEvent)) {
            logger.severe("Attempted to use sendResponse() for invalid event type");
            throw new IllegalArgumentException("Attempted to use sendResponse() for invalid event type");
        }

        ResponseEvent responseEvent = (ResponseEvent)event;

        // Validate that the response element is not empty
        if (!responseEvent.isValid()) {
            throw new IllegalArgumentException("Attempted to send empty response");
        }

   		 // permission responses are handled separately from service responses
        if (((ElementImpl)responseEvent.getResponse().asElement()).name()
            .equals(PERMISSION_RESPONSE)) {
        
            // Permission responses are matched topic by topic rather than by operation.
            sendPermissionResponse(responseEvent.getResponse(), isPartial);
        } else {
            sendServiceResponse(responseEvent, isPartial);
        }
    }

    /**
     * The whole method runs under lock, so the lookup, the send and the removal cannot interleave
     * with another response or a cancellation for the same request. The network send also happens
     * while the lock is held.
     */
    private void sendServiceResponse(ResponseEvent event, boolean isPartial) throws IOException {

        synchronized (lock)
		  {
    	// validate that the correlationid matches a received service request
        PendingRequest request = pendingByCorrelationId.get(event.getResponse().correlationID());

        // instanceof fails both for null, which covers an unknown, completed or cancelled id, and
        // for a permission request that holds this id.
        if  (!(request instanceof PendingServiceRequest)) {
            String errorMessage = "No matching service requests for response ";
            logger.severe(errorMessage + event.getResponse().correlationID());
            throw new IllegalArgumentException(errorMessage);
        }
		          
		PendingServiceRequest serviceRequest = (PendingServiceRequest)request;
		  
		// Match the response operation
		if (serviceRequest.getOperation() != event.getMessageType()) 
		{
			String info = "Invalid response event for service request";
		    logger.severe(info + event.getResponse().correlationID());
		    throw new IllegalArgumentException(info);
		}
		
		ChunkedByteOutput output = new ChunkedByteOutput();

        try {
			// The response's root element is encoded into chunked buffers; an encoding failure is
			// logged and rethrown as a new IOException with a fixed message.
			BerEncodeHelper.encode(output, (Resettable) event.getResponse().getRootElement());
		} catch (IOException e) {
			String info = "Error encoding SubscriptionResponse";
			logger.severe(info);
			throw new IOException(info);
		}

        // Generate a protocol message for delivery
        int size = output.size();
        ByteBuffer[] buffers = output.toBuffers();

        ProtocolMessage message = new ProtocolMessage();
        message.setMessageType(1215);
        message.setType(EncodingType.BER);
        message.setSequenceNumber(size);
        // The client's context id goes back in the message, so the client can tell which of its
        // requests this answers.
        message.setEncodedValue(serviceRequest.getContextId());
        
        if (isPartial)
        {
            // Flag value 1 is set only for partial responses; a final response leaves the flags
            // unset.
            message.setFlags((short)1);
        }
        
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine( serviceRequest.getUser().toString() + " <-- Service response "
                	+ "(isPartial=" + isPartial 
                	+ " contextId=" + serviceRequest.getContextId() + ") "
                	+ event.getResponse().getRootElement().toString());
        }
        
        // Sent to the user stored with the request, not to any user named in the response.
        sender.sendMessageOn(message, buffers, serviceRequest.getUser());
       
        // Remove the entry from the map
        if (!isPartial) {

           // Removed only after a final response is sent. If sender.sendMessageOn throws, the request stays
           // pending.
           pendingByCorrelationId.remove(event.getResponse().correlationID());
           // A new key with the same user and context id reaches the stored entry, because the
           // TreeMap matches keys through its comparator.
           pendingByUserContext.remove(new RequestKey(serviceRequest.getUser(), serviceRequest.getContextId()));
        }
		  }
    }

    /**
     * Undoes the decrements for every topic already added to resolveResponse by adding one back to
     * each count. Example: A with count 2 was decremented to 1 and is restored to 2; A with count
     * 1 was removed and is put back as 1.
     */
    private void restoreTopicCounts(ResolveResponse resolveResponse,
                                     Hashtable<String, Integer> topicCounts) {
        
        for(TopicInfo topicInfo : resolveResponse.getResults()) {
            String topic = topicInfo.getTopicString();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Rolling back for topic = " + topic);
            }
            Integer num_responses = (Integer)topicCounts.put(topic, new Integer(1));
            if (num_responses != null) {
                topicCounts.put(topic,new Integer(num_responses.intValue() + 1));
            }
        }
    }

    /**
     * Matches each topicPermissions entry against the pending topic counts and turns it into a
     * TopicInfo, then sends one ResolveResponse. Any failure rolls the counts back, so the request
     * remains answerable.
     */
    private void sendPermissionResponse(EventImpl event, boolean isPartial) throws IOException
    {
        ElementImpl topicPermissions = 
                (ElementImpl)event.getRootElement().getElement(TOPIC_PERMISSIONS);
        ResolveResponse resolveResponse = new ResolveResponse();

        // validate that the correlationid matches a received permission request
        synchronized (lock) 
        {
            PendingRequest request = pendingByCorrelationId.get(event.correlationID());	        
            if (!(request instanceof PendingPermissionRequest)) {		
                String info = "No matching permission requests for response ";
                logger.severe(info + event.correlationID().toString());
                throw new IllegalArgumentException(info);
            }	        
            PendingPermissionRequest permRequest = (PendingPermissionRequest)request;
	    
            Hashtable pendingItems = permRequest.getTopicCounts();
            // Each entry in topicPermissions answers one outstanding occurrence of its topic.
            for (int i = 0; i < topicPermissions.numValues(); i++) {
                ElementImpl permission = (ElementImpl)topicPermissions.getValueAsElement(i);
                String originalTopic = permission.getElementAsString(TOPIC);

                // Get the number of responses pending for this topic
                Integer num_responses = (Integer)pendingItems.get(originalTopic);
	            // The topic is not pending: it was never requested or all its occurrences were
	            // already answered. Earlier decrements are undone and nothing is sent. Example:
	            // for a request [A, B], a response listing A twice removes A first, then finds
	            // null, restores A=1 and throws.
	            if (num_responses == null)
	            {
	            	restoreTopicCounts(resolveResponse, pendingItems);
	                throw new IllegalArgumentException("Invalid original topic specified"
	                                                   + originalTopic);
	            }

	            // One response arrived for this topic: remove the topic once all
	            // its responses arrived, otherwise store the decremented count.
	            if (num_responses.intValue() == 1) {
	                pendingItems.remove(originalTopic);
	            }
	            else {
	                pendingItems.put(originalTopic, new Integer(num_responses.intValue() - 1));
	            }
            
                TopicInfo topicInfo  = new TopicInfo();
                topicInfo.setTopicString(originalTopic);

                // A result of 0 means success; any other value goes to the failure branch.
                int status = permission.getElementAsInt32(RESULT);

                boolean statusOK = (status == 0);

	            if (statusOK) 
	            {  	
                    topicInfo.getResponseCode().setResult(ErrorCode.SUCCESS);
		        
	                // Without a resolved topic the original topic is used
	                if (permission.hasElement(RESOLVED_TOPIC)) 
	                {
	                    topicInfo.setUniqueTopicString(permission.getElementAsString(RESOLVED_TOPIC));
	                }
	                else 
	                {
	                    topicInfo.setUniqueTopicString(originalTopic);
	                }

	                ArrayList permissions = topicInfo.getPermissions();
	                if (permission.hasElement(PERMISSIONS)) 
	                {
	                    ElementImpl permissionList = (ElementImpl)permission.getElement(PERMISSIONS);
	                    for (int j = 0; j < permissionList.numValues(); j++) 
	                    {
	                        ServicePermissions servicePerms = new ServicePermissions();
	
	                        ElementImpl perm = (ElementImpl)permissionList.getValueAsElement(j);
	                        // Each permissions entry names a permission service and carries its
	                        // list of eids.
	                        servicePerms.setPermissionService(perm.getElementAsString(PERMISSION_SERVICE));
	
	                        ElementImpl eids = (ElementImpl)perm.getElement(EIDS);
	                        
	                        ArrayList list = servicePerms.getEids();
	                        
	                        // The eids are copied as Integer values into the list owned by
	                        // servicePerms.
	                        for (int k = 0; k < eids.numValues(); k++) 
	                        {
	                            list.add(Integer.valueOf(eids.getValueAsInt32(k)));
	                        }
	                        permissions.add(servicePerms);
	                    }
	                }

	            } else {
                
                    // Defaults that apply when the reason or its category is missing.
                    String category = "UNCLASSIFIED";
                    ErrorCode errorCode = ErrorCode.INTERNAL_ERROR;
                    
	                if (permission.hasElement(REASON)) 
	                {
	                    Element reason = permission.getElement(REASON);
		                if (reason.hasElement(CATEGORY))
		                {		                	
		                    category = reason.getElementAsString(CATEGORY);
		                }
                        
                        // Category names are matched ignoring case; any other category keeps
                        // INTERNAL_ERROR but is still reported as the category text.
                        if (0 == "BAD_TOPIC".compareToIgnoreCase(category)) {
                            errorCode = ErrorCode.INVALID_TOPIC_STRING;
                        }
                        else if ( 0 == "NOT_AUTHORIZED".compareToIgnoreCase(category)) {
                            errorCode = ErrorCode.NOT_AUTHORIZED;
                        }                        	                        
		            
	                    // source, subcategory and description are each optional and copied only
	                    // when present.
	                    if (reason.hasElement(SOURCE))
	                    {		                		                    		                		
	                        topicInfo.getResponseCode().setSourceId(reason.getElementAsString(SOURCE));
	                    }
                        
	                    if (reason.hasElement(SUBCATEGORY))
	                    {	
	                        topicInfo.getResponseCode().setSubcategory(reason.getElementAsString(SUBCATEGORY));	                    
	                    }
	                    
	                    if (reason.hasElement(DESCRIPTION))
	                    {
	                        topicInfo.getResponseCode().setResultText(reason.getElementAsString(DESCRIPTION));
	                    }
	                }
                    
                    // On failure the result code and category are always set, even without a
                    // reason element.
                    topicInfo.getResponseCode().setResult(errorCode);
                    topicInfo.getResponseCode().setCategory(category);
	            }
	            resolveResponse.getResults().add(topicInfo);
            }

            // The &= can only turn true into false: once every topic count reaches zero the
            // response is final, even if the caller passed true. A caller passing false completes
            // the request even with topics still pending.
            isPartial &= (pendingItems.size() != 0);
     
            
            if (logger.isLoggable(Level.FINE))
            {		    
                logger.fine( permRequest.getUser().toString() + " <-- ResolveResponse = " 
                        + resolveResponse.toString() + ", isPartial = " + isPartial);
            }

            // If the send fails, the counts are restored and the request stays in both maps, so
            // the same topics can be answered again; the exception still reaches the caller.
            try {
                sendResolveResponse(resolveResponse,permRequest.getContextId(), permRequest.getUser(), isPartial);
            } catch (IOException e) {
                restoreTopicCounts(resolveResponse, pendingItems);
                throw e;
            }

            // Now that the response was succefully delivered let's remove the entry
            if (!isPartial)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine( "Removing completed request with cid = " 
                            + event.correlationID() + " from pendingPermissionRequests map.");
                }
                // The request is removed from both maps only after the final response has been
                // sent.
                pendingByUserContext.remove(new RequestKey(permRequest.getUser(), permRequest.getContextId()));
                pendingByCorrelationId.remove(permRequest.getCorrelationId());
            }
        
        }
    }

    /**
     * Encodes and sends a ResolveResponse in the same way sendServiceResponse sends a service
     * reply, but under a different message type. Both failure paths log and rethrow the original
     * exception.
     */
    private void sendResolveResponse(
            ResolveResponse response,
            long contextId,
            CompositeId user,
            boolean isPartial) throws IOException
    {

        ChunkedByteOutput output = new ChunkedByteOutput();

        try
        {
            BerEncodeHelper.encode(output, response);
            }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Error encoding SubscriptionResponse");
            throw e;
        }

        int size = output.size();
        ByteBuffer[] buffers = output.toBuffers();
        ProtocolMessage message = new ProtocolMessage();
        message.setMessageType(1207);
        message.setType(EncodingType.BER);
        message.setSequenceNumber(size);
        // The client's context id lets the client match this response to its resolve request.
        message.setEncodedValue(contextId);
        if (isPartial)
        {
            message.setFlags((short)1);
        }

        try
        {            
            sender.sendMessageOn(message, buffers, user);
        }
        catch(IOException e)
        {
            logger.log(Level.SEVERE, "Exception in sending resolve response: ", e);
            throw e;
        }        
    }

    /**
     * Cancels one request by (user, context id). The record is removed from both maps under lock,
     * and the service is then told through a RequestFailure event. An unknown pair is only logged,
     * and no event is posted.
     */
    public void cancelRequest(long contextId, CompositeId user) {
        
        PendingRequest pending = null;

        synchronized (lock) {

            if ((pending = pendingByUserContext.remove(new RequestKey ( user, contextId))) != null) { 
                
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine(user.toString() + " --> Incoming request cancelled contextId=" + contextId);
                }
                
                // The record is also found in the correlation map, so the two maps stay in step.
                pendingByCorrelationId.remove(pending.getCorrelationId());
            } else {  // ignore cancel
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine(user.toString() + "Request cancelled does not exist contextId=" + contextId);
                }
                return;
            }
             
        }
       
        // Built and dispatched outside the lock, carrying the cancelled request's correlation id.
        // It passes 0 where cancelAllRequests passes -1.
        EventBase event =  AdminEventsUtil.createRequestStatusEvent(schemaSource,  REQUEST_FAILURE, "", 
            0, 
            "CANCELED", 
            "Request is cancelled due to lost connection", 
            "",
            pending.getCorrelationId(),
            null);

        assert(event != null);
        eventQueue.dispatch(event);
    }

    /**
     * Cancels every pending request of one user in one pass over a key range, then posts one
     * RequestFailure event per cancelled request.
     */
    public void cancelAllRequests(CompositeId user) {
        
        List<Map.Entry<RequestKey, PendingRequest>> requests;
        requests = new ArrayList<Map.Entry<RequestKey, PendingRequest>>();
        
        synchronized (lock) {
            
            // With the comparator, these bounds cover every context id of the user. subMap
            // excludes the upper bound, so a context id of exactly Long.MAX_VALUE is not selected.
            RequestKey low = new RequestKey(user, Long.MIN_VALUE);
            RequestKey high = new RequestKey(user, Long.MAX_VALUE);
            
            SortedMap<RequestKey, PendingRequest> subMap = pendingByUserContext.subMap(low, high);
            // With nothing pending for the user, no events are posted.
            if(subMap.size() == 0)
                return;
                
            for(Map.Entry<RequestKey, PendingRequest> entry : subMap.entrySet()) {
                // copied, since removing from the tree may reuse its entry nodes
                requests.add(new AbstractMap.SimpleEntry<RequestKey, PendingRequest>(entry));
            }

            // Removal walks the copy, because removing from pendingByUserContext while iterating
            // its subMap view would break that iteration.
            for(Map.Entry<RequestKey, PendingRequest> e : requests) {
                pendingByUserContext.remove(e.getKey());
                pendingByCorrelationId.remove( e.getValue().getCorrelationId());
                
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine(user.toString() + " Incoming request cancelled contextId="
                    + e.getKey().contextId + " due to lost conneciton");
                }                
            }
        }

        // Events are posted outside the lock, so the queue call never runs while lock is held. This
        // path uses error code -1.
        for(Map.Entry<RequestKey, PendingRequest> e : requests) {
            EventBase event = AdminEventsUtil.createRequestStatusEvent(schemaSource, 
                REQUEST_FAILURE, 
                "", 
                -1, 
                "CANCELED", 
                "Request is cancelled due to lost connection", 
                null, 
                e.getValue().getCorrelationId(), 
                null);

            // One event per cancelled request, in the key order of the TreeMap, that is by context
            // id.
            eventQueue.dispatch(event);
        }
    }
}
