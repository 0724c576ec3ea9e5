/*
 * Resolves a service name and downloads its schema, reporting the outcome to the caller's
 * SubscriptionCallback at most once per registered request. subscribe registers a PendingRequest
 * under its request ID and calls resolveServiceImpl, which sends a resolve request.
 * resolveCallback checks that reply and, given a resolve response with an identity, calls
 * downloadSchema. downloadSchema either uses a schema already in the shared cache or sends a
 * download request whose reply reaches downloadSchemaCallback. Every outcome ends in
 * completeRequest, which removes the request from the registry and calls the caller's callback;
 * unsubscribe ends a request early with a cancel result. Each step first checks that its request
 * is still registered, so replies arriving after completion or cancel are dropped.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;
import com.zentaro.blpapi.impl.AbstractEventSender.EventCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 *  MetadataManager
 *
 *  This class resolves services and downloads their
 *  schema information into the shared schema cache
 *
 *  Thread safe
 * 
 */

public class MetadataManager implements SubscriptionRegistry {
    
    private Logger logger;

    private static final Name ERROR_CODE_NAME = Name.getName("errorCode");
    private static final Name ERROR_MESSAGE_NAME = Name.getName("errorMessage");

    private ResponseChannel sessionCodec;
    private ServiceDefinitionManager schemaCache;
    private AbstractEventSender requestSender;
    /**
     * Keyed by the caller's request ID, with one entry per pending request.
     */
    RequestRegistry requests;

    /*
     * A pending request from a caller
     */
    static class PendingRequest {
	private final String serviceName;
	private final int requestId;
	private final SubscriptionCallback callback;
	private final CorrelationID correlationId;

	// Non null while a downloaded schema response is being registered
	private Long responseId;

	public PendingRequest(String serviceName,
		SubscriptionCallback callback,
		CorrelationID correlationId,
		int requestId)
	{
	    responseId = null;
	    this.serviceName = serviceName;
	    this.requestId = requestId;
	    this.callback = callback;
	    this.correlationId = correlationId;
	}
	final CorrelationID getCorrelationId() {
	    return correlationId;
	}
	final String getServiceName() {
	    return serviceName;
	}
	int getRequestId() {
	    return requestId;
	}
	final SubscriptionCallback getCallback() {
	    return callback;
	}
	/* Used to record the response ID a pending request
	 * is actually waiting on
	 */
	public void recordResponseId(long id) {
	    synchronized(this) {
		if (responseId == null)
		    responseId = new Long(id);
		else {
		    assert(responseId.longValue() == id);
		}
	    }
	}
	/**
	 * Called once the download response has been fully registered, so a later unsubscribe or error
	 * no longer removes it from the codec.
	 */
	public void clearResponseId() {
	    responseId = null;
	}
	public Long getResponseId(){
	    Long retval;
	    synchronized(this) {
		retval = responseId;
	    }
	    return retval;
	}
    }

    /*
     * Registry of pending schema requests
     */
    private final static class RequestRegistry {
	private Map<Integer, PendingRequest> pendingRequests;

	public RequestRegistry() {
	    pendingRequests = new HashMap<Integer, PendingRequest>();
	}
	/**
	 * Returns 1 and keeps the existing entry when the key is already taken, or 0 after storing the
	 * new request.
	 */
	public synchronized int register(int key, PendingRequest request) {
	    if (pendingRequests.get(key) != null)
		return 1;
	    else {
		pendingRequests.put(key, request);
		return 0;
	    }
	}

	public synchronized PendingRequest remove(int key) {
	    return pendingRequests.remove(key);
	}

	/**
	 * Compares by object identity as well as by ID. A request that was removed, and whose ID was
	 * then reused by a new request, is therefore reported as no longer pending.
	 */
	public synchronized boolean contains(PendingRequest request) {
	    PendingRequest result = pendingRequests.get(request.getRequestId());
	    if (result != null && request == result)
		return true;
	    else
		return false;
	}

	public synchronized PendingRequest get(int key) {
	    return pendingRequests.get(key);
	}
    }
    /*
     * MetadataManager callback type for downloading services
     */
    private interface MetadataCallback {
	void onResponse(RequestStatus requestStatus, ProtocolMessage message, 
		ByteBuffer payload, String serviceName, ServiceIdentity identity);
	// Schema is ready. The boolean 'register' is true if the
	// schema still has to be added to the schema cache.
	void onSchemaReady(SchemaHolder schemaReader, boolean register, 
		ServiceIdentity identity, String serviceName);
	void onFailure(OperationResult result, String serviceName);
    }

    /**
     * Guards the registry checks and every callback step below; resolveServiceImpl and
     * downloadSchema assert that the caller holds it.
     */
    final Object lock;

    public MetadataManager(ResponseChannel sessionCodec, 
	    AbstractEventSender requestSender, int nodeId) 
    {
	this.logger = 
	    LoggerFactory.getLogger("blpapi.Session.MetadataManager." + nodeId);
	this.lock = new Object();

	this.requestSender = requestSender;
	this.schemaCache = ServiceDefinitionManager.getInstance();
	this.sessionCodec = sessionCodec;

	this.requests = new RequestRegistry();
    }

    /**
     * Returns 1 when no request with this ID is pending. Otherwise it tells the cancel listener
     * about the request's correlation ID and drops any download response the request is waiting on
     * from the codec. The caller's callback then receives a result with code 6, and later replies
     * for the request find it unregistered and are ignored.
     */
    public int unsubscribe(int request) {
	PendingRequest pending;

	synchronized (lock) {
	    pending = requests.get(request);
	    if (pending == null) return 1;  // no pending request with this ID
	    
	    LinkedList<CorrelationID> tmpList = new LinkedList<CorrelationID>();
	    tmpList.add(pending.getCorrelationId());
	    requestSender.getCancelListener().notifyCorrelated(tmpList, null);
	    
	    // If pending has a response pending (outstanding schema request)
	    // purge this response
	    Long responseId = pending.getResponseId();
	    if (responseId != null) {
		sessionCodec.removeRequest(responseId);
	    }
	}

	// Called after lock is released; completeRequest retakes it only for the registry removal. It
	// returns 1 if a reply completed the request in between.
	return completeRequest(
		new OperationResult(
		    6, 
		    "Cancel called on the request", 
		    "MetadataManager"), 
		null,
		null, 
		pending.getServiceName(), pending);
    }
    
    /*
     * Removes the request from the registry and passes the result
     * to the callback of the request. Returns 1 if the request
     * is no longer pending.
     */
    private int completeRequest(
	    OperationResult result, 
	    SchemaHolder holder, 
	    ServiceIdentity identity,
	    String serviceName, 
	    PendingRequest request) 
    {
	PendingRequest pending = null;
	// Checking contains and removing under one acquisition of lock means a second completion of
	// the same request returns 1 without calling the callback again.
	synchronized (lock) {
	    if (requests.contains(request)) {
		pending = requests.remove(request.getRequestId());
	    } else {
		return 1;
	    }
	}
	if (pending != null) {
	    pending.getCallback().onMessage(
		    result, 
		    holder, 
		    identity, 
		    serviceName);
	}
	
	return 0;
    }

    /**
     * Returns 1 and reports code 1 straight to the callback, without registering, when the request
     * ID is already pending. Otherwise it returns 0 once the resolve request has been sent, and
     * the outcome arrives later through the callback. resolveServiceImpl is called while lock is
     * held, as its assert requires.
     */
    public int subscribe(String serviceName, int requestId, 
	    SubscriptionCallback callback) {
	synchronized (lock) {
	    PendingRequest request = new PendingRequest(serviceName, callback,
		    new CorrelationID(), requestId);

	    // Reject a request whose ID is already pending
	    if (requests.register(request.getRequestId(), request) != 0) {
		String cancelMessage = new String(
			"Request Pending with request ID = " + requestId + 
			"for service" + serviceName);
		getLogger().info(cancelMessage);
		callback.onMessage(new OperationResult(
			1, 
			cancelMessage, 
			"MetadataManager"), 
			null, null, serviceName);
		return 1;
	    }
	    // Every outcome of this request goes through completeRequest, so the caller's callback
	    // fires only while the request is still registered.
	    SubscriptionCallback completion = new SubscriptionCallback() {
		public void onMessage(OperationResult result, SchemaHolder holder,
			ServiceIdentity identity, String service) {
		    completeRequest(result, holder, identity, serviceName, request);
		}
	    };
	    // After the resolve, a reply goes to the download step with secondPass true. A cached or
	    // downloaded schema is reported as success, and any failure is passed on through
	    // completion.
	    resolveServiceImpl(request, serviceName, new MetadataCallback() {
		public void onResponse(RequestStatus requestStatus,
			ProtocolMessage message, ByteBuffer payload,
			String newServiceName, ServiceIdentity identity) {
		    downloadSchemaCallback(request, requestStatus, message,
			    payload, newServiceName, identity, true, completion);
		}
		public void onSchemaReady(SchemaHolder schema, boolean register,
			ServiceIdentity identity, String newServiceName) {
		    // add the schema to the shared schema cache
		    if (register) {
			// register is false when downloadSchema found the schema already in the cache.
			schemaCache.registerService(identity, schema);
		    }
		    completion.onMessage(OperationResult.SUCCESS, schema, identity, newServiceName);
		}
		public void onFailure(OperationResult result, String newServiceName) {
		    // SERVICE DOWNLOAD FAILED
		    completion.onMessage(result, null, null, newServiceName);
		}
	    });
	    return 0;
	}
    }

    /**
     * Looks up the service object for serviceName from the codec and routes the reply to
     * resolveCallback with the same request and callback. Returns 1 without sending anything when
     * the request has already been cancelled or completed.
     */
    private int resolveServiceImpl(
	    PendingRequest request,
	    String serviceName,
	    MetadataCallback nextCallback 
	    )
    {
	//still holding global lock
	assert(Thread.holdsLock(lock));
	getLogger().log(Level.FINEST, "In resolveServiceImpl");

	// Check if the request has been canceled
	if (!requests.contains(request)) {
	    return 1;
	}

	if(getLogger().isLoggable(Level.FINEST)) {
	    getLogger().finest("Sending resolve request for: " + serviceName);
	}

	Resettable service = sessionCodec.getServiceByName(serviceName);
	EventCallback cb = new EventCallback() {
	    public void onMessage(RequestStatus requestStatus,
		    ProtocolMessage message, ByteBuffer payload) {
		        resolveCallback(request, requestStatus, message, payload, 
		                serviceName, nextCallback);
	    }
	};

	// Sent under the request's correlation ID, the same ID that unsubscribe passes to the cancel
	// listener.
	requestSender.sendRequest(cb, null, service, request.getCorrelationId(),
	        (short) 1214, 90L, 
	        SessionUtil.primaryTransport, 
        	SessionUtil.secondaryTransport, 
	        SessionUtil.sessionPeers, true, true, 60000L);

	return 0;
    }

    /**
     * Reports each bad status to nextCallback.onFailure with its own code: timeout 1, IO error 2,
     * failure 2, partial response 2 and an undecodable reply 1008. A decoded resolve response with
     * an identity moves on to downloadSchema. A missing identity, an error response or an unknown
     * response also fails, and all three return 1009.
     */
    private int resolveCallback(PendingRequest request,
    	RequestStatus requestStatus, ProtocolMessage message, 
        ByteBuffer payload, String serviceName,
        MetadataCallback nextCallback)
    {
		getLogger().log(Level.FINEST, "In resolveCallback");

		// Held because downloadSchema asserts the lock, and because the registry check must not
		// interleave with unsubscribe.
		synchronized (lock) {
			// Check if the request has been canceled
			if (!requests.contains(request)) {
				return 0;
			}
	
			if (requestStatus == RequestStatus.TIMEOUT) {
				getLogger().log(Level.SEVERE, "Resolved Request TimedOut for " +
						serviceName);
				nextCallback.onFailure(new OperationResult(
						1,
						"Resolve request timed out",
						"MetadataManager"),
						serviceName);
				return 1;
			}
			if (requestStatus == RequestStatus.IO_ERROR) {
				getLogger().log(Level.SEVERE, "Download Request: IOError for " +
						serviceName);
				nextCallback.onFailure(new OperationResult(
						2,
						"IO Error when Resolving request",
						"MetadataManager",
						"IO_ERROR",
						null),
						serviceName);
				return 2;
			}
			if (requestStatus == RequestStatus.FAILED) {
				getLogger().log(Level.SEVERE, "Download Request: Failed for " +
						serviceName);
				nextCallback.onFailure(new OperationResult(
						2,
						"Failed Resolving",
						"MetadataManager"),
						serviceName);
				return 2;
			}
			if (requestStatus == RequestStatus.PARTIAL_RESPONSE){
				getLogger().log(Level.SEVERE, "Partial Response received for resolve" +
						" for " + serviceName);
				nextCallback.onFailure(new OperationResult(
						2,
						"Failed Resolving: Unknown Partial",
						"MetadataManager"),
						serviceName);
				return 2;
			}
	
			ElementImpl response = null;
			try {
				response = sessionCodec.readResponse(message,payload);
			} catch (IOException e) {
				getLogger().log(Level.WARNING, "Failed to parse schema download " +
						"service response", e);
				nextCallback.onFailure(new OperationResult(
						1008, 
						"Failed to Decode Response", "MetadataManager"), 
						serviceName);
				return 1008;
			}
	
			//parse the response
			ElementImpl child = response.getChildAt(0);
			Name name = child.name();
	
			if (name.equals(ResponseChannel.RESOLVE_RESPONSE)) {
				ServiceIdentity identity = sessionCodec.getRequestOf(child);
	
				if (null != identity) {
					// continue with the schema download
					return downloadSchema(request, identity, serviceName, 
							nextCallback);
				} else {
					nextCallback.onFailure(
							new OperationResult(
									1009,
									"Bad Response",
									"MetadataManager"),
									serviceName);
				}
	
				return 1009;
			} else if (name.equals(ResponseChannel.ERROR_RESPONSE)) {
				// The server's own error code and message become the failure result, yet the
				// method still returns 1009 after this branch.
				int errorCode = child.getElementAsInt32(ERROR_CODE_NAME);
				String errorMessage = child.getElementAsString(ERROR_MESSAGE_NAME);
				OperationResult result = new OperationResult(
						errorCode, errorMessage, "MetadataManager");
	
				getLogger().log(Level.WARNING, "Resolve request for service " 
						+ serviceName + " failed: " + result);
				nextCallback.onFailure(result, serviceName);
			} else {
				if(getLogger().isLoggable(Level.SEVERE)) {
				    getLogger().log(Level.SEVERE, 
				       "Received unknown response to resolve request!");
				}
				nextCallback.onFailure(new OperationResult(
					1009,
					"Unknown response to resolve request",
					"MetadataManager"), serviceName);
			}
			return 1009;
		}
    }

    /**
     * Turns the download reply into a single result and passes it to completion. It does not
     * complete when the request is gone, when registering the response returns a positive value,
     * or when a retry has been started. secondPass true allows one retry of a bad schema under
     * serviceName + "/PREVIOUS"; the retry passes false, so it cannot retry again. Returns the
     * result's code, or 0 in the non-completing cases.
     */
    private int downloadSchemaCallback(
	    final PendingRequest request, 
	    RequestStatus requestStatus,
	    ProtocolMessage message, 
	    ByteBuffer payload, 
	    String serviceName, 
	    ServiceIdentity identity,
	    boolean secondPass,
	    SubscriptionCallback completion)
    {
	getLogger().log(Level.FINEST, "In downloadSchemaCallback");
	
	synchronized(lock) {
	    // Check if the request has been canceled
	    if (!requests.contains(request)) {
		return 0;
	    }

	    OperationResult result = null;
	    SchemaHolder holder = null;
	    ServiceIdentity retIdentity = null;

	    // These codes differ from resolveCallback's: timeout is 3, and both IO error and failure
	    // are 4.
	    if (requestStatus == RequestStatus.TIMEOUT) {
		getLogger().log(Level.SEVERE, "Download Request TimedOut for " +
			serviceName);
		result = new OperationResult(
			3,
			"Download request timed out",
			"MetadataManager",
			"IO_ERROR",
			null);
	    } else if (requestStatus == RequestStatus.IO_ERROR) {
		getLogger().log(Level.SEVERE, "Download Request: IOError for " +
			serviceName);
		result = new OperationResult(
			4,
			"IO Error when downloading request",
			"MetadataManager",
			"IO_ERROR",
			null);
	    } else if (requestStatus == RequestStatus.FAILED){
		getLogger().log(Level.SEVERE, "Download Request: Failed for " +
			serviceName);
		result = new OperationResult(
			4,
			"Failed Downloading",
			"MetadataManager",
			"IO_ERROR",
			null);
	    } else {
		// Every other status, including a partial response, is decoded as a reply.
		ElementImpl response = null, rootElement;
		try {
		    response = sessionCodec.readResponse(message,payload);
		} catch (IOException e) {
		    getLogger().log(Level.WARNING, "Failed to parse schema " +
			    "download service response", e);
		    result = new OperationResult(
			    1008, 
			    "Failed to decode Response", 
			    "MetadataManager");
		}		

		// When readResponse threw, result is already set and response stays null, so this block is
		// skipped.
		if (response != null) {
		    //parse the response
		    rootElement = response.getChildAt(0);
		    Name name = rootElement.name();

		    if (name.equals(ResponseChannel.DOWNLOAD_RESPONSE)) {
			//add it to the shared schema holder
			request.recordResponseId(message.getEncodedValue());
			int addResult = 
			    sessionCodec.registerResponse(
				    message.getEncodedValue(), rootElement);

			// 0 means the schema is complete, a negative value is an error, and a positive value
			// leaves the request pending for further responses.
			if (addResult == 0) {
			    SchemaHolder downloaded = sessionCodec.getRequestById(
				    message.getEncodedValue());
			    request.clearResponseId();
			    // The downloaded schema must contain serviceName before it is added to the shared
			    // cache and reported as success.
			    if (null != downloaded && 
				    downloaded.containsTopic(serviceName)) {
				schemaCache.registerService(identity, downloaded);
				result = OperationResult.SUCCESS;
				holder = downloaded;
				retIdentity = identity;
			    } else {
				getLogger().log(Level.WARNING, "Bad Schema" +
					" for service " + serviceName);
				if (secondPass) {
				    // retry with the previous version of the service
				    String oldServiceName = serviceName + 
					"/PREVIOUS";
				    getLogger().log(Level.FINE, 
					    "Trying to openService " + 
					    oldServiceName);
				    resolveServiceImpl(request, 
					    oldServiceName, new MetadataCallback() {
				        public void onResponse(
					        RequestStatus requestStatus, 
				            ProtocolMessage message, 
				            ByteBuffer payload, 
				            String newServiceName, 
				            ServiceIdentity identity) {
				            downloadSchemaCallback(request, 
				        	requestStatus, message, payload, 
				        	serviceName, identity, false, 
					        completion);				    
				        }
				        public void onSchemaReady(SchemaHolder schema, 
					        boolean register, ServiceIdentity identity, 
					        String newServiceName) {
				                // add the schema to the shared schema cache
				                if (register) {
				        	    schemaCache.registerService(identity, schema);
				        	}
				        	completion.onMessage(OperationResult.SUCCESS, 
				        	        schema, identity, serviceName);
				        }
				        public void onFailure(
				                OperationResult failure,
				                String newServiceName) {
				    	    completion.onMessage(failure, null, null, serviceName);
						}
				    });
				    // The request stays registered, and the retry's replies will complete it.
				    return 0;
				}
				result = new OperationResult(
					1009,
					"Bad Response: Error Downloading",
					"MetadataManager");
			    }
			} else if (addResult < 0) {
			    getLogger().log(Level.WARNING, "Error Downloading " +
				    serviceName);
			    result = new OperationResult(
				    1009,
				    "Bad Response: Error Downloading",
				    "MetadataManager");
			} else {
			    return 0; // not a failure, don't complete
			}
		    } else if (name.equals(ResponseChannel.ERROR_RESPONSE)){
			int errorCode = rootElement.getElementAsInt32(
				ERROR_CODE_NAME);
			String errorMessage = 
			    rootElement.getElementAsString(ERROR_MESSAGE_NAME);
			result = new OperationResult(errorCode, errorMessage, 
				"MetadataManager");

			getLogger().log(Level.WARNING, "Schema download for service " 
				+ serviceName + " failed: " + result);
		    } else {
			getLogger().log(Level.SEVERE, 
				"Received unknown response to download request!");
			result = new OperationResult(
				1009,
				"Unknown response to download request",
				"MetadataManager");
		    }
		}
	    }

	    // On an error result, a response ID that is still recorded is removed from the codec; on
	    // success it was already cleared.
	    Long responseId = request.getResponseId();
	    if (result.isError() && responseId != null) {
	        sessionCodec.removeRequest(responseId);
	    }

	    // lock is still held here, and completeRequest's synchronized block re-enters it, so on
	    // this path the caller's callback runs under lock.
	    completion.onMessage(result, holder, retIdentity, serviceName);
	    return result.getCode();
	}
    }

    /**
     * If the shared cache already holds a schema for identity that contains serviceName, that
     * schema is reported through onSchemaReady with register false and nothing is sent. Otherwise
     * a download request is sent whose reply goes to callback.onResponse with this identity and
     * name. Always returns 0.
     */
    private int downloadSchema(
	    PendingRequest pendingRequest, 
	    ServiceIdentity identity,
	    final String serviceName,
	    final MetadataCallback callback )
    {
	//still holding global lock
	assert(Thread.holdsLock(lock));
	getLogger().log(Level.FINEST, "In downloadSchema");

	SchemaHolder holder = schemaCache.getService(identity);
	if (null != holder && holder.containsTopic(serviceName)) {
	    getLogger().log(Level.FINEST, "Schema Already Present");
	    callback.onSchemaReady(holder, false, identity, serviceName);
	    return 0;
	}

	Resettable service = sessionCodec.findService(identity);
	getLogger().finest("Sending download request for: " + 
		identity);

	EventCallback cb = new EventCallback() {
	    public void onMessage(RequestStatus requestStatus,
		    ProtocolMessage message, ByteBuffer payload) {
		callback.onResponse(requestStatus, message, payload, 
			serviceName, identity);
	    }
	};

	requestSender.sendRequest(cb, null, service, pendingRequest.getCorrelationId(),
		(short) 1214, 90L,
		SessionUtil.primaryTransport, 
		SessionUtil.secondaryTransport, 
		SessionUtil.sessionPeers, true, true, 120000L);

	return 0;
    }


    protected Logger getLogger() {
	return logger;
    }
}
