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
    private static abstract class b
    {
    	/**
    	 * Common state for a pending request. The correlation id keys yS, and the (user, context
    	 * id) pair keys yT.
    	 */
    	private CorrelationID bU;
	    private long qP;	    
	    private CompositeId qQ;
	    
    	public b(
    		CorrelationID correlationId, 
    		long contextId, 
    		CompositeId user)
	    {
		    this.bU = correlationId;
		    this.qP = contextId;				
		    this.qQ = user;
	    }
			    
		public CorrelationID cS() {
			return bU;
		}
		public CompositeId gk() {
			return qQ;
		}
	    public long gl() {
			return qP;
		}
    }
    
    /**
     * Pending service request. The operation is kept so that a response can be checked against it
     * by identity.
     */
    private static class a extends b
    {
        private OperationImpl fa;

        public a(
        	CorrelationID correlationId, 
        	long contextId, 
        	CompositeId user,
        	OperationImpl operation)
        {
            super(correlationId, contextId, user);
            this.fa = operation;
        }

        public OperationImpl do__2() {
            return fa;
        }       
    }
	
    /**
     * Pending permission (resolve) request that may be answered by several partial responses.
     */
    private static class c extends b {
        // Counts how many responses are still expected for each topic.
       
        public c(        		
        		CorrelationID correlationId,
        		long contextId,
        		CompositeId user,
                List<String> topics) {
        	
            super(correlationId, contextId, user);

            // vt is already initialised here, because field initialisers run right after super()
            // and before this loop. Repeated topics raise the count. Example: [A, B, A] gives A=2,
            // B=1.
            for (String topic : topics) {
                Integer prevCount = vt.put(topic, 1);
                if (prevCount != null) {
                    vt.put(topic, new Integer(prevCount.intValue() + 1));
                }
            }


        }

        public Hashtable<String, Integer> hK() {
            return vt;
        }

        // Map of (topic -> number of responses for that topic)
        private Hashtable<String, Integer> vt = new Hashtable<String, Integer>();
    };

    /**
     * Key of yT. The TreeMap orders and matches keys only through the comparator in the
     * constructor, not through equals or hashCode.
     */
    private static class d {
    	public d(CompositeId user, long contextId) {
			this.qQ = user;
			this.qP = contextId;
		}
    public CompositeId qQ;
    public long qP;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((qQ == null) ? 0 : qQ.hashCode());
			// Folds the 64-bit context id into an int by xoring its high and low halves.
			result = prime * result + (int) (qP ^ (qP >>> 32));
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
			d other = (d) obj;
			if (qQ == null) {
				if (other.qQ != null)
					return false;
			} else if (!qQ.equals(other.qQ))
				return false;
			if (qP != other.qP)
				return false;
			return true;
		}
    }
    
    private static final Name yG                 = Name.getName("PermissionResponse");
    private static final Name uY                      = Name.getName("resolvedTopic");
    private static final Name uX                               = Name.getName("topic");
    private static final Name yH                              = Name.getName("topics");
    private static final Name yI                              = Name.getName("reason");
    private static final Name yJ                              = Name.getName("source");
    private static final Name yK                            = Name.getName("category");
    private static final Name yL                         = Name.getName("subcategory");
    private static final Name yM                         = Name.getName("description");
    private static final Name yN                              = Name.getName("result");
    private static final Name yO                   = Name.getName("topicPermissions");
    private static final Name yP                         = Name.getName("permissions");
    private static final Name yQ                  = Name.getName("permissionService");
    private static final Name yR                                = Name.getName("eids");
    private static final Name mO                     = Name.getName("RequestFailure");
    
    private MessageListener gg;

    private SchemaDefinitions                    ge;

    // Pending requests by correlation id and by (user, context id).
    private Hashtable<CorrelationID, b>         yS;
    private TreeMap<d, b> yT;
    private SessionPlatform qt;
    private Object gV;
    private Logger T;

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
    	// One logger per connection handle id.
    	T = LoggerFactory.getLogger("blpapi.Session.ResponseManager." + connectionHandleId);
        gV = new Object();
        yS = new Hashtable<CorrelationID, b>();
        // Orders by user bK().id(), then bJ(), then context id. Users equal in both of the first
        // two therefore share one key space, which h() uses to select a range. Keys must hold a
        // non-null user.
        yT = new TreeMap<d, b>(new Comparator<d>() {
			public int compare(d o1, d o2) {
				if ( o1.qQ.getKey().id() != o2.qQ.getKey().id())
					return o1.qQ.getKey().id() < o2.qQ.getKey().id() ? -1 : 1;
				else if ( o1.qQ.getGeneration() != o2.qQ.getGeneration())
					return o1.qQ.getGeneration() < o2.qQ.getGeneration() ? -1 : 1;
				else if ( o1.qP != o2.qP)
					return o1.qP < o2.qP ? -1 : 1 ;
				else
					return 0;
			}
		});
        this.gg	= eventQueue;
        this.ge = schemaSource;
        this.qt = sender;
    }

    /**
     * Turns a client's resolve request into a PermissionRequest event, records it as pending and
     * queues it.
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
        if (T.isLoggable(Level.FINE))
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
            T.fine(strBuilder.toString());
        }

        CorrelationID cid = new CorrelationID();

        // Build a PermissionRequest event for distribution
        EventImpl event = AdminEventsUtil.createPermissionRequestEvent(ge,
                topics,
                uuid,
                applicationId,
                seatType,
                userName,
                appName,
                hostName,
                deviceAddress,
                cid);

        // Checked only when assertions are enabled.
        ElementImpl topicsElement = (ElementImpl)event.getElement(yH);
        
        assert(topicsElement != null);
        
        // The request is recorded before the event is queued, so a response that arrives at once
        // finds its correlation id.
        synchronized (gV) {
            // Add it to the set of pending requests
            c permReq = new c( cid, contextId, user, topics);
            yS.put(cid, permReq);
            yT.put(new d(user, contextId), permReq);
        }
		  
        gg.dispatch(
                EventFactory.createSingleItemEvent(Event.EventType.REQUEST, event));    
    }
	    
    public void sendServiceRequest(
            ElementImpl                  element,
            RequestMessage                 service,
            OperationImpl                  operation,
            long                        contextId,
            CompositeId                 user)
    {
        if (T.isLoggable(Level.FINE))
        {
            T.log( Level.FINE, "%1$s  --> Service request (service=%2$s operation=%3$s contextId=%4$d) %5$s",
                    new Object[] {
                        user, service.name(), operation.name(),
                        contextId,
                        element});
        }

        CorrelationID correlationId = new CorrelationID();
        
        // Same ordering as for resolve requests: the request is registered before it is queued.
        synchronized(gV) {
            a serviceReq = new a(
                correlationId, contextId, user, operation);
            yS.put(correlationId, serviceReq);
            yT.put(new d(user, contextId), serviceReq);
       }
       
        EventImpl message = new EventImpl(element, correlationId, null, service);
        gg.dispatch(
           EventFactory.createSingleItemEvent(
            Event.EventType.REQUEST, 
            message));
        
    }
    	
    public void sendResponse2(EventBase event, boolean isPartial) throws IOException  {

         // Only response events can be sent back to a client.
         if (!(event instanceof ResponseEvent)) {
            T.severe("Attempted to use sendResponse() for invalid event type");
            throw new IllegalArgumentException("Attempted to use sendResponse() for invalid event type");
        }

        ResponseEvent responseEvent = (ResponseEvent)event;

        // Validate that the response element is not empty
        if (!responseEvent.isValid()) {
            throw new IllegalArgumentException("Attempted to send empty response");
        }

   		 // permission responses are handled separately from service responses
        if (((ElementImpl)responseEvent.getResponse().asElement()).name()
            .equals(yG)) {
        
            // A response whose top element is PermissionResponse answers a resolve request.
            // Anything else must answer a service request.
            a(responseEvent.getResponse(), isPartial);
        } else {
            a(responseEvent, isPartial);
        }
    }

    private void a(ResponseEvent event, boolean isPartial) throws IOException {

        // The lock is held through encoding and sending, so a concurrent cancel cannot remove the
        // entry while its response is being sent.
        synchronized (gV)
		  {
    	// validate that the correlationid matches a received service request
        b request = yS.get(event.getResponse().correlationID());

        // An unknown correlation id gives null, which fails this check as well. A permission
        // request under this id is also rejected.
        if  (!(request instanceof a)) {
            String errorMessage = "No matching service requests for response ";
            T.severe(errorMessage + event.getResponse().correlationID());
            throw new IllegalArgumentException(errorMessage);
        }
		          
		// The operation below is compared by reference, so the response must carry the same
		// operation instance that was recorded.
		a serviceRequest = (a)request;
		  
		// Match the response operation
		if (serviceRequest.do__2() != event.getMessageType()) 
		{
			String info = "Invalid response event for service request";
		    T.severe(info + event.getResponse().correlationID());
		    throw new IllegalArgumentException(info);
		}
		
		ChunkedByteOutput output = new ChunkedByteOutput();

        try {
			// On an encoding failure the entry is still pending, because removal happens only
			// after a final send.
			BerEncodeHelper.encode(output, (Resettable) event.getResponse().getRootElement());
		} catch (IOException e) {
			String info = "Error encoding SubscriptionResponse";
			T.severe(info);
			throw new IOException(info);
		}

        // Generate a protocol message for delivery
        int size = output.size();
        ByteBuffer[] buffers = output.toBuffers();

        ProtocolMessage message = new ProtocolMessage();
        message.setMessageType(1215);
        message.setType(EncodingType.BER);
        message.setSequenceNumber(size);
        // Echoes the requester's context id so that the client can match the response.
        message.setEncodedValue(serviceRequest.gl());
        
        if (isPartial)
        {
            // The flag is set only for partial responses. A final response leaves it unset.
            message.setFlags((short)1);
        }
        
        if (T.isLoggable(Level.FINE))
        {
            T.fine( serviceRequest.gk().toString() + " <-- Service response "
                	+ "(isPartial=" + isPartial 
                	+ " contextId=" + serviceRequest.gl() + ") "
                	+ event.getResponse().getRootElement().toString());
        }
        
        qt.sendMessageOn(message, buffers, serviceRequest.gk());
       
        // Remove the entry from the map
        if (!isPartial) {

           // Removed only after a final response is sent. If qt.a throws, the request stays
           // pending.
           yS.remove(event.getResponse().correlationID());
           yT.remove(new d(serviceRequest.gk(), serviceRequest.gl()));
        }
		  }
    }

    /**
     * Adds one back to the pending count of every topic already placed in resolveResponse, undoing
     * the decrements made while building it. Example: A went from 1 to removed, so it is put back
     * as 1; B went from 3 to 2, so it becomes 3 again.
     */
    private void a(ResolveResponse resolveResponse,
                                     Hashtable<String, Integer> topicCounts) {
        
        for(TopicInfo topicInfo : resolveResponse.getResults()) {
            String topic = topicInfo.getTopicString();
            if (T.isLoggable(Level.FINEST)) {
                T.finest("Rolling back for topic = " + topic);
            }
            Integer num_responses = (Integer)topicCounts.put(topic, new Integer(1));
            if (num_responses != null) {
                topicCounts.put(topic,new Integer(num_responses.intValue() + 1));
            }
        }
    }

    private void a(EventImpl event, boolean isPartial) throws IOException
    {
        ElementImpl topicPermissions = 
                (ElementImpl)event.getRootElement().getElement(yO);
        ResolveResponse resolveResponse = new ResolveResponse();

        // validate that the correlationid matches a received permission request
        synchronized (gV) 
        {
            b request = yS.get(event.correlationID());	        
            // Rejects an unknown correlation id and one that belongs to a service request.
            if (!(request instanceof c)) {		
                String info = "No matching permission requests for response ";
                T.severe(info + event.correlationID().toString());
                throw new IllegalArgumentException(info);
            }	        
            c permRequest = (c)request;
	    
            Hashtable pendingItems = permRequest.hK();
            for (int i = 0; i < topicPermissions.numValues(); i++) {
                ElementImpl permission = (ElementImpl)topicPermissions.getValueAsElement(i);
                String originalTopic = permission.getElementAsString(uX);

                // Get the number of responses pending for this topic
                Integer num_responses = (Integer)pendingItems.get(originalTopic);
	            // A topic that was never requested, or whose responses are all in, aborts the
	            // response. Counts already consumed by this response are restored first.
	            if (num_responses == null)
	            {
	            	a(resolveResponse, pendingItems);
	                throw new IllegalArgumentException("Invalid original topic specified"
	                                                   + originalTopic);
	            }

	            // One response arrived for this topic: remove the topic once all
	            // its responses arrived, otherwise store the decremented count.
	            if (num_responses.intValue() == 1) {
	                // Dropping a topic once its count reaches zero makes the table empty exactly
	                // when every requested topic has been answered.
	                pendingItems.remove(originalTopic);
	            }
	            else {
	                pendingItems.put(originalTopic, new Integer(num_responses.intValue() - 1));
	            }
            
                TopicInfo topicInfo  = new TopicInfo();
                topicInfo.setTopicString(originalTopic);

                int status = permission.getElementAsInt32(yN);

                // Status 0 means the topic was granted; any other value is treated as a failure.
                boolean statusOK = (status == 0);

	            if (statusOK) 
	            {  	
                    topicInfo.getResponseCode().setResult(ErrorCode.SUCCESS);
		        
	                // Without a resolved topic the original topic is used
	                if (permission.hasElement(uY)) 
	                {
	                    topicInfo.setUniqueTopicString(permission.getElementAsString(uY));
	                }
	                else 
	                {
	                    topicInfo.setUniqueTopicString(originalTopic);
	                }

	                ArrayList permissions = topicInfo.getPermissions();
	                if (permission.hasElement(yP)) 
	                {
	                    ElementImpl permissionList = (ElementImpl)permission.getElement(yP);
	                    for (int j = 0; j < permissionList.numValues(); j++) 
	                    {
	                        ServicePermissions servicePerms = new ServicePermissions();
	
	                        ElementImpl perm = (ElementImpl)permissionList.getValueAsElement(j);
	                        servicePerms.setPermissionService(perm.getElementAsString(yQ));
	
	                        ElementImpl eids = (ElementImpl)perm.getElement(yR);
	                        
	                        ArrayList list = servicePerms.getEids();
	                        
	                        for (int k = 0; k < eids.numValues(); k++) 
	                        {
	                            list.add(Integer.valueOf(eids.getValueAsInt32(k)));
	                        }
	                        permissions.add(servicePerms);
	                    }
	                }

	            } else {
                
                    // Defaults used when no reason element or category is given.
                    String category = "UNCLASSIFIED";
                    ErrorCode errorCode = ErrorCode.INTERNAL_ERROR;
                    
	                if (permission.hasElement(yI)) 
	                {
	                    Element reason = permission.getElement(yI);
		                if (reason.hasElement(yK))
		                {		                	
		                    category = reason.getElementAsString(yK);
		                }
                        
                        // Matched case-insensitively. Any other category keeps the default error
                        // code.
                        if (0 == "BAD_TOPIC".compareToIgnoreCase(category)) {
                            errorCode = ErrorCode.INVALID_TOPIC_STRING;
                        }
                        else if ( 0 == "NOT_AUTHORIZED".compareToIgnoreCase(category)) {
                            errorCode = ErrorCode.NOT_AUTHORIZED;
                        }                        	                        
		            
	                    if (reason.hasElement(yJ))
	                    {		                		                    		                		
	                        topicInfo.getResponseCode().setSourceId(reason.getElementAsString(yJ));
	                    }
                        
	                    if (reason.hasElement(yL))
	                    {	
	                        topicInfo.getResponseCode().setSubcategory(reason.getElementAsString(yL));	                    
	                    }
	                    
	                    if (reason.hasElement(yM))
	                    {
	                        topicInfo.getResponseCode().setResultText(reason.getElementAsString(yM));
	                    }
	                }
                    
                    topicInfo.getResponseCode().setResult(errorCode);
                    topicInfo.getResponseCode().setCategory(category);
	            }
	            resolveResponse.getResults().add(topicInfo);
            }

            // The response is forced to be final once no topic is pending, even if the caller
            // marked it partial. Example: topics [A, A, B] answered with A and B leave A=1, so the
            // caller's flag stands; the next A empties the table and the response becomes final.
            isPartial &= (pendingItems.size() != 0);
     
            
            if (T.isLoggable(Level.FINE))
            {		    
                T.fine( permRequest.gk().toString() + " <-- ResolveResponse = " 
                        + resolveResponse.toString() + ", isPartial = " + isPartial);
            }

            try {
                a(resolveResponse,permRequest.gl(), permRequest.gk(), isPartial);
            } catch (IOException e) {
                // If the send fails, the counts are restored and the request stays pending, so the
                // same topics can be answered again.
                a(resolveResponse, pendingItems);
                throw e;
            }

            // Now that the response was succefully delivered let's remove the entry
            if (!isPartial)
            {
                if (T.isLoggable(Level.FINE))
                {
                    T.fine( "Removing completed request with cid = " 
                            + event.correlationID() + " from pendingPermissionRequests map.");
                }
                // Removed only after a successful final send.
                yT.remove(new d(permRequest.gk(), permRequest.gl()));
                yS.remove(permRequest.cS());
            }
        
        }
    }

    /**
     * Encodes a resolve response and sends it to the user under the given context id. Encoding and
     * send errors are logged and rethrown.
     */
    private void a(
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
            T.log(Level.SEVERE, "Error encoding SubscriptionResponse");
            throw e;
        }

        int size = output.size();
        ByteBuffer[] buffers = output.toBuffers();
        ProtocolMessage message = new ProtocolMessage();
        message.setMessageType(1207);
        message.setType(EncodingType.BER);
        message.setSequenceNumber(size);
        message.setEncodedValue(contextId);
        if (isPartial)
        {
            message.setFlags((short)1);
        }

        try
        {            
            qt.sendMessageOn(message, buffers, user);
        }
        catch(IOException e)
        {
            T.log(Level.SEVERE, "Exception in sending resolve response: ", e);
            throw e;
        }        
    }

    public void cancelRequest(long contextId, CompositeId user) {
        
        b pending = null;

        synchronized (gV) {

            // A cancel for an unknown (user, context id) is logged and ignored, and no event is
            // posted.
            if ((pending = yT.remove(new d ( user, contextId))) != null) { 
                
                if (T.isLoggable(Level.FINE))
                {
                    T.fine(user.toString() + " --> Incoming request cancelled contextId=" + contextId);
                }
                
                yS.remove(pending.cS());
            } else {  // ignore cancel
                if (T.isLoggable(Level.FINE))
                {
                    T.fine(user.toString() + "Request cancelled does not exist contextId=" + contextId);
                }
                return;
            }
             
        }
       
        // Posted after the lock is released. The request gets a RequestFailure with status
        // CANCELED and error code 0.
        EventBase event =  AdminEventsUtil.createRequestStatusEvent(ge,  mO, "", 
            0, 
            "CANCELED", 
            "Request is cancelled due to lost connection", 
            "",
            pending.cS(),
            null);

        assert(event != null);
        gg.dispatch(event);
    }

    /**
     * Cancels every pending request for the user, as done on connection loss, and posts one
     * CANCELED failure per request.
     */
    public void cancelAllRequests(CompositeId user) {
        
        List<Map.Entry<d, b>> requests;
        requests = new ArrayList<Map.Entry<d, b>>();
        
        synchronized (gV) {
            
            // Bounds spanning all context ids, so the sub-map holds this user's entries.
            d low = new d(user, Long.MIN_VALUE);
            d high = new d(user, Long.MAX_VALUE);
            
            SortedMap<d, b> subMap = yT.subMap(low, high);
            if(subMap.size() == 0)
                return;
                
            for(Map.Entry<d, b> entry : subMap.entrySet()) {
                // copied, since removing from the tree may reuse its entry nodes
                requests.add(new AbstractMap.SimpleEntry<d, b>(entry));
            }

            for(Map.Entry<d, b> e : requests) {
                yT.remove(e.getKey());
                yS.remove( e.getValue().cS());
                
                if (T.isLoggable(Level.FINE))
                {
                    T.fine(user.toString() + " Incoming request cancelled contextId="
                    + e.getKey().qP + " due to lost conneciton");
                }                
            }
        }

        // Events are posted outside the lock, so the queue call never runs while gV is held. This
        // path uses error code -1.
        for(Map.Entry<d, b> e : requests) {
            EventBase event = AdminEventsUtil.createRequestStatusEvent(ge, 
                mO, 
                "", 
                -1, 
                "CANCELED", 
                "Request is cancelled due to lost connection", 
                null, 
                e.getValue().cS(), 
                null);

            gg.dispatch(event);
        }
    }
}
