/*
 * Turns requested topic strings into resolved topic entries, creates those topics, and re-creates
 * unresolved topics after failover, reporting each step through caller-supplied callbacks.
 * subscribe classifies each topic by its service. Immediate outcomes are reported at once, topics
 * whose service has a resolution service are batched into one ObjectIdResolveRequest per
 * resolution service, and topics of unknown services may first trigger service registration.
 * Asynchronous replies reach objectIdResolveResult and, through ListResolveCallback, are settled
 * by resolutionResult and completeTopicResolution, which stores the event on the entry.
 * resubscribe and createTopicsInFailover send batched create-topic requests whose per-item replies
 * are mapped back to list positions, and registerListener drives failover with a shared countdown.
 * Topic objects are created and looked up through the shared TopicRegistry.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.ResolutionList.Status;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopicManager implements SubscriptionManager3
{
    
    /**
     * Collaborators supplied by the constructor: serviceRegistry maps service names to service
     * objects, eventSender sends requests, eventQueue receives dispatched failover events,
     * subscriptionManager is told of created topics, and topicRegistry holds topic objects keyed
     * by id.
     */
    private ServiceRegistry serviceRegistry;
    private AbstractEventSender eventSender;
    private MessageListener eventQueue;
    private SubscriptionManager subscriptionManager;
    private TopicRegistry topicRegistry;
    /**
     * Operation looked up on a resolution service to get the operation id of the resolve request;
     * if the service lacks it, resolution is skipped.
     */
    private final static Name objectIdResolveRequestName = 
            Name.getName("ObjectIdResolveRequest");
    
    /**
     * Message name of the status event reported when a topic is created.
     */
    private final static Name topicCreatedName = 
            Name.getName("TopicCreated");
    
    /**
     * Message name of the status event dispatched when re-creating a topic during failover fails.
     */
    private final static Name topicFailoverErrorName = 
            Name.getName("TopicFailoverError");
    
 
  
    private Logger logger;
    
    
    /**
     * Binds one resolution batch to its entry list and the caller's callback, so that replies for
     * several concurrent batches each reach their own list.
     */
    private class ListResolveCallback implements ResolveCallback
    {
        ListResolveCallback(RequestContext requestContext, ArrayList<TopicEntry> topics, SubscriptionManager3.TopicEntryCallback handler)
        {
            this.requestContext = requestContext;
            this.topics = topics;
            this.callback = handler;
        }

        final RequestContext requestContext;
        final ArrayList<TopicEntry> topics;
        final SubscriptionManager3.TopicEntryCallback callback;
        
        public void onComplete(OperationResult result)
        {
            // Settles whatever in the batch is still UNRESOLVED; entries already given a per-topic
            // result carry RESOLVED or a failure status and are skipped.
            completeUnresolved(result, topics, requestContext, callback);
        }

        public void onTopicResult(int index, OperationResult result,
                String resolvedTopic)
        {
            
            // index is the position requestObjectIdResolve gave the entry in the request, which is
            // its position in this same list.
            TopicEntry entry = topics.get(index);        
            resolutionResult(entry, result, resolvedTopic, callback);
        }
    }
    

    
    public TopicManager(ServiceRegistry serviceRegistry,
            AbstractEventSender eventSender,
            MessageListener eventQueue,
            SubscriptionManager subscriptionManager,
            TopicRegistry topicRegistry, 
            int recorderId)
    {
        // The logger name ends with the recorder id, for example recorder id 3 gives a name ending
        // in TopicManager.3, so each session's manager logs separately.
        this.logger = LoggerFactory.getLogger("blpapi.ProviderSession.TopicManager." + recorderId);
        this.serviceRegistry = serviceRegistry;
        this.eventSender = eventSender;
        this.eventQueue = eventQueue;
        this.subscriptionManager = subscriptionManager;
        this.topicRegistry = topicRegistry;
        }
  
     
    /**
     * Reports every topic with an immediate outcome through handler.onEntry during this call and
     * collects the rest into per-service batches that are sent afterwards. Batched entries are
     * reported later from resolution or registration callbacks, so the handler may run both before
     * and after this method returns.
     */
    @Override
    public void subscribe(TopicListImpl topicList, boolean isUniqueRequest, 
            RequestContext requestContext, SubscriptionManager3.TopicEntryCallback handler)
    {
        getLogger().log(Level.FINEST, "In resolve");
        
        // Topics whose service name parsed but has no service object, keyed by that name; filled
        // only when isUniqueRequest is true.
        HashMap<String, ArrayList<TopicEntry>> autoRegisterByService = new HashMap<>();
        // Topics needing server-side resolution, keyed by resolution service name, so topics of
        // different services that share one resolution service go out in one request.
        HashMap<String, ArrayList<TopicEntry>> resolvedByService = new HashMap<>();
        
        
        for (int i=0; i < topicList.size(); ++i) {
            TopicListImpl.TopicEntry entry = topicList.getEntries().get(i);
            TopicEntry topicEntry = new TopicEntry(entry.getTopic(), 
                    entry.getCorrelationId(), entry.getTimestamp());
            
            
            // Default outcome: it stays BAD_SERVICE when the service exists but is not registered,
            // when its resolution service is unknown, or when the service is unknown and
            // auto-registration is not allowed.
            Status status = Status.RESOLUTION_FAILURE_BAD_SERVICE;
            RequestMessage service = null;
            String serviceName = null;
            
            


            // Reserved topic strings are rejected without parsing.
            if (!TopicNameParser.isReserved(topicEntry.getTopic())) {
                // A parse failure and a lookup exception both mark the topic BAD_TOPIC; a lookup
                // that returns null leaves service null and the BAD_SERVICE default.
                try {
                    serviceName = TopicNameParser.getServiceName(topicEntry.getTopic());
                    service = serviceRegistry.getServiceByName(serviceName);
                }
                catch(Exception e) {
                    getLogger().log(Level.WARNING, "Failed to extract service name from the topic '" + topicEntry.getTopic() + "'");
                    status = Status.RESOLUTION_FAILURE_BAD_TOPIC;
                }
            }
            else {
                status = Status.RESOLUTION_FAILURE_BAD_TOPIC;
                getLogger().log(Level.SEVERE, "Using Bloomberg Reserved TopicString '"+ topicEntry.getTopic() + "'");
            }
                        
              
            if (service != null) {
                if (service.isRegistered()) {
                    // A registered service without a resolution service needs no round trip, so
                    // the topic is RESOLVED here; one with a resolution service defers the
                    // outcome.
                    if (service.hasResolutionService()) {
                        String resolutionServiceName = 
                                service.getResolutionServiceName();
                        
                        ArrayList<TopicEntry> list =
                                resolvedByService.get(resolutionServiceName);

                        // Once a batch exists, its resolution service was already found, so later
                        // topics join it without another lookup.
                        if (list != null) {
                            list.add(topicEntry);
                            status = Status.UNRESOLVED;
                        }
                        else {
                            RequestMessage resolutionService =
                                        serviceRegistry.getServiceByName(resolutionServiceName);
                            // If the resolution service is not known either, the topic is not
                            // queued and keeps BAD_SERVICE.
                            if (resolutionService != null) {
                                list = new ArrayList<>();
                                resolvedByService.put(resolutionServiceName, list);
                                list.add(topicEntry);
                                status = Status.UNRESOLVED;
                            }
                        }
                    }
                    else {
                        status = Status.RESOLVED;
                    }      
                }
            }
            else if (serviceName != null && isUniqueRequest) {
                ArrayList<TopicEntry> list =
                            autoRegisterByService.get(serviceName);
                if (list == null) {
                    list = new ArrayList<>();
                    autoRegisterByService.put(serviceName, list);
                }
                list.add(topicEntry);
                status = Status.UNRESOLVED;
            }

                    
            // Only entries with a final outcome are reported now; UNRESOLVED ones are reported
            // from the batch callbacks. For example, a topic of a registered service without a
            // resolution service gets RESOLVED, a SUCCESS result and a success event named after
            // its own topic string.
            if (status != Status.UNRESOLVED) {
                topicEntry.setStatus(status);
                
                OperationResult result;
                if (topicEntry.getStatus() != Status.RESOLVED) {
                    String errMsg = "Resolution failure: ";
                    

                    // Only BAD_TOPIC and BAD_SERVICE can reach this switch from the classification
                    // above, so the default branch does not run here.
                    switch (topicEntry.getStatus()) {
                    case RESOLUTION_FAILURE_BAD_TOPIC:
                        errMsg += "bad topic - " + topicEntry.getTopic();
                        break;
                    case RESOLUTION_FAILURE_BAD_SERVICE:
                        errMsg += "bad service for topic - " + topicEntry.getTopic();
                        break;
                    default:
                        errMsg += "other";
                        break;
                    }
               

                    // The error code is the status ordinal, which is non-negative, unlike the
                    // negated ordinal that resolutionResult treats as an authorization failure.
                    result = new OperationResult(topicEntry.getStatus().ordinal(), 
                                    errMsg, "ProviderSession");
                    
                    getLogger().log(Level.WARNING, errMsg);  
                }
                else {
                    result = OperationResult.SUCCESS;
                }            
                // Stores the result event on the entry before the handler sees it; a null
                // resolvedTopic makes a success keep the entry's own topic string.
                completeTopicResolution(topicEntry, result, null);
                handler.onEntry(topicEntry);
            }
        }
        
        // Resolution requests go out only after the whole list is classified, so each batch is
        // complete; the service passed is the resolution service looked up by its key.
        for (Map.Entry<String, ArrayList<TopicEntry>> mapEntry : resolvedByService.entrySet()) {
            String serviceName = mapEntry.getKey();
            
            final ArrayList<TopicEntry> list = mapEntry.getValue();
            
            assert list != null && list.size() != 0;
                        
            requestObjectIdResolve(serviceRegistry.getServiceByName(serviceName), list, requestContext,
                    new ListResolveCallback(requestContext, list, handler));                    
        }
        
        
        // start AutoService Registration   
        
        for (Map.Entry<String, ArrayList<TopicEntry>> mapEntry : autoRegisterByService.entrySet()) {
            String serviceName = mapEntry.getKey();
            
            final ArrayList<TopicEntry> list = mapEntry.getValue();
            assert list != null && list.size() != 0;
            getLogger().finer("start AUTO_REGISTER_SERVICE: " + serviceName);
            // Each unknown service is registered once for all of its topics under a fresh
            // CorrelationID. The callback captures the batch list and the handler, so
            // processPostRegistrationResolve may run after subscribe returns.
            serviceRegistry.registerService(serviceName, requestContext,
                         new CorrelationID(), null,
                        new ServiceCallback() {
                public void onComplete(OperationResult result,
                        RequestMessage service)
                {
                    processPostRegistrationResolve(result, service,
                            requestContext, list, handler);
                    
                }});
            
        }
        
    }
    
    
    /**
     * Creates the topics of already resolved entries. Entries of restricted services are created
     * from the local registry and reported at once. The rest go to the server in one create-topic
     * request whose per-item replies are mapped back by index. Every entry must carry its service.
     */
    @Override
    public void resubscribe(final ArrayList<TopicEntry> topicEntries,
            RequestContext requestContext, final SubscriptionManager3.TopicEventCallback createHandler)
    {
        getLogger().log(Level.FINEST, "In createTopics");
        assert topicEntries.size() != 0;
        

        // indexes[k] is the position in topicEntries of request item k. For example, entries
        // [restricted A, B, C] give items [B, C] and indexes [1, 2], so a reply for item 0 reports
        // entry 1.
        final ArrayList<Integer> indexes = new ArrayList<>(topicEntries.size());
        
        ListSequenceElement createTopicRequest = new ListSequenceElement();

        createTopicRequest.getItems().ensureCapacity(topicEntries.size());
        for(int i=0; i < topicEntries.size(); ++i)
        {
            RequestMessage service = topicEntries.get(i).getService();
            assert service != null;
            TopicEntry topicEntry = topicEntries.get(i);
            
            // Restricted services are handled locally: the registry topic's id is reported as
            // active with SUCCESS and no sequence number.
            if (service.isRestricted()) {
                final TopicImpl topic = topicRegistry.getOrCreateTopic(topicEntry.getResolvedTopic());
                final Long topicId =  topic.getTopicId();
                final  int finalIndex = i;
                getLogger().log(Level.FINER, "Creating Topic : {0} with topicId : {1,number,#}", new Object[] {topicEntry.getResolvedTopic(), topicId});
                handleCreateTopicResponse(topicEntries, finalIndex, OperationResult.SUCCESS,
                        topicId.longValue(), true,
                        null, createHandler);
            }
            else {

                // Remote entries are identified in the request by their resolved topic string.
                TopicStatus entry = new TopicStatus();
                entry.setTopicId(topicEntry.getResolvedTopic());
                

                createTopicRequest.getItems().add(entry);

                indexes.add(i);
            }            
        }
                
        
        assert createTopicRequest.getItems().size() == indexes.size();
        
        MessageSink messageSink = new MessageSink()
        {

            // index is the request item position, turned into the entry position through indexes.
            public void handleMessageDetails(int index,
                    OperationResult status, long topicId, boolean isActive,
                    Integer messageSequenceNumber)
            {
                handleCreateTopicResponse(topicEntries, indexes.get(index), status, topicId,
                        isActive, messageSequenceNumber, createHandler);
            }

            // A request-level error reports failure for every entry whose topic id is still null;
            // a non-error overall status triggers nothing here.
            public void handleMessage(OperationResult status)
            {
                if (status.isError()) {
                    processCreateTopicFailure(status, topicEntries, createHandler);
                }
                
            }
            
        };
        
        CreateTopicsHandler callback = new CreateTopicsHandler(messageSink);
        
        
        if (createTopicRequest.getItems().isEmpty()) {
            // every topic was local, nothing to send
            callback.finish();
            return;
        }

        
        // A send exception becomes a failure with code 1005 for each remote entry, reported at its
        // position in topicEntries; entries of restricted services were already reported above.
        try {
            eventSender.sendEvent(callback, requestContext,
                    createTopicRequest, null, (short) 1256, 0L, null, null, null);
        }
        catch (Exception e) {
            OperationResult errorResult = new OperationResult(1005, "Error sending create topic request", 
                    "ProviderSession", "IO_ERROR", null);
                    
            for (int index : indexes) {
                TopicEntry topicEntry = topicEntries.get(index);
                 createHandler.onTopicEvent(index, errorResult,
                         EventFactoryRegistry.createTopicCreateFailureEvent(getSession(), 
                                 topicEntry.getCorrelationId(), topicEntry.getTopic(), errorResult),
                     null, null);

            }
                        
        }
    }
 
    
    
    /**
     * Creates or reuses registry topics for each entry synchronously, without a server request,
     * and reports each one as created. Each entry must already hold a topic event, as set by
     * completeTopicResolution, because its sequence number is updated here.
     */
    @Override
    public void unsubscribe(ArrayList<TopicEntry> topicEntries,
            RequestContext requestContext, SubscriptionManager3.TopicEventCallback createHandler)
    {
        getLogger().log(Level.FINEST, "In createTopics");
        assert topicEntries.size() != 0;
     
        
        for (int i=0; i <topicEntries.size(); ++i) {
            TopicEntry entry = topicEntries.get(i);
            
            
            // The registry topic is keyed by resolved topic string; its id then overwrites the
            // entry's id and the stored event's sequence number.
            TopicImpl topic = topicRegistry.getOrCreateTopic(entry.getResolvedTopic());
            topic.setTopicName(entry.getTopic());
            Long topicId = topic.getTopicId();
            entry.setTopicId(topicId);
            entry.getTopicEvent().setSequenceNumber(topicId);
            // The entry takes the service that the registry topic holds.
            entry.setService(topic.service());
            
            EventImpl topicStatusEvent = EventFactoryRegistry.createTopicStatusEvent(getSession(), 
                    topicCreatedName, entry.getCorrelationId(), topicId,
                     entry.getTopic());
            
            // The handler is told before the subscription manager, and index i is the entry's
            // position in topicEntries.
            createHandler.onTopicEvent(i, OperationResult.SUCCESS, topicStatusEvent, topic, null);
            subscriptionManager.handleTopicCreated(topic);
            
        }
        
    }
    
    
    
    /**
     * Reports one create-topic outcome for topicEntries[index]. On success the topic is registered
     * under the server-given id and passed with a TopicCreated status event. On error a
     * creation-failure event is passed, together with the registry topic found by the entry's id
     * when the entry has one, else null.
     */
    private void handleCreateTopicResponse(ArrayList <TopicEntry>topicEntries, int index, OperationResult status,
            long topicId, boolean isActive, Integer messageSequenceNumber, SubscriptionManager3.TopicEventCallback createHandler)
    {
        getLogger().log(Level.FINEST, "In handleCreateTopicResponseCb");

        assert index < topicEntries.size();
        
        TopicEntry topicEntry = topicEntries.get(index);
        
        
        if (!status.isError()) {
            assert topicEntry.getService() != null;
            TopicImpl topic = createTopicFor(topicId, topicEntry, isActive);
            createHandler.onTopicEvent(index, status, EventFactoryRegistry.createTopicStatusEvent(getSession(), 
                    topicCreatedName, topicEntry.getCorrelationId(),
                    topicId, topicEntry.getTopic()), topic, messageSequenceNumber);
        }
        else {
            EventImpl event = EventFactoryRegistry.createTopicCreateFailureEvent(getSession(), 
                                topicEntry.getCorrelationId(), topicEntry.getTopic(), status);

            

            TopicImpl topic = null;
            if (topicEntry.getTopicId() != null) {
                topic = findStatus(topicEntry.getTopicId());
            }
            
            createHandler.onTopicEvent(index, status, event, topic,  null);
        }
    }
    
    
    /**
     * Applies one request-level error to a whole list: each entry without a topic id gets a
     * creation-failure event at its own index, with no topic and no sequence number, and entries
     * that have an id are skipped.
     */
    private void processCreateTopicFailure(OperationResult status, ArrayList<TopicEntry> topicEntries, 
            final SubscriptionManager3.TopicEventCallback createHandler)
    {
        getLogger().log(Level.FINEST, "In processCreateTopicFailure");
        for (int i=0; i < topicEntries.size(); ++i) {
            TopicEntry topicEntry = topicEntries.get(i);
            if (topicEntry.getTopicId() == null) {
                createHandler.onTopicEvent(i, status,
                        EventFactoryRegistry.createTopicCreateFailureEvent(getSession(), 
                            topicEntry.getCorrelationId(), topicEntry.getTopic(), status),
                            null, null);
            }
        }
    }
    
    
    
    /**
     * Builds the resolution event for an entry and stores it on the entry for later steps to
     * update. On success the entry's resolved topic becomes resolvedTopic, or its own topic string
     * when that is null. On failure the resolved topic is left as it was and the failure event
     * carries the result.
     */
    private void completeTopicResolution(TopicEntry topicEntry, OperationResult result,
            String resolvedTopic)
    {
        getLogger().log(Level.FINEST, "In completeTopicResolution");
        EventImpl resultEvent  = null;
        
        if (!result.isError()) {
            String topicName = resolvedTopic == null ? topicEntry.getTopic() : resolvedTopic;
            resultEvent =  EventFactoryRegistry.createResolutionSuccessEvent(getSession(), 
                        topicEntry.getCorrelationId(),
                         topicName);
            topicEntry.setResolvedTopic(topicName);
        }
        else {
            resultEvent =
                    EventFactoryRegistry.createResolutionFailureEvent(getSession(),
                            topicEntry.getCorrelationId(), result);
        }
        
        // Entries that already have a topic id stamp it on the event as its sequence number; a
        // null id leaves the sequence number unset.
        if (topicEntry.getTopicId() != null) {
            resultEvent.setSequenceNumber(topicEntry.getTopicId());
        }
        
        
        topicEntry.setTopicEvent(resultEvent);
    }
    
    
   
    
    /**
     * Turns a resolution result into the entry status and reports the entry. An error whose code
     * equals the negated ordinal of SERVICE_AUTHORIZATION_FAILED maps to that status, which is how
     * processPostRegistrationResolve codes its failures; any other error maps to BAD_TOPIC and
     * success to RESOLVED. If that ordinal were n, code -n gives SERVICE_AUTHORIZATION_FAILED and
     * code n gives BAD_TOPIC. No branch leaves UNRESOLVED, so completeUnresolved skips the entry
     * afterwards.
     */
    private void resolutionResult( TopicEntry topicEntry, OperationResult result, String resolvedTopic,
            SubscriptionManager3.TopicEntryCallback callback)
    {
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().log(Level.FINEST, "In resolutionResultCb with "
                    + "resolvedTopic " + resolvedTopic );
        }
       
        // A success must carry a resolved string; callers pass null only together with an error.
        assert result.isError() || resolvedTopic != null;
        
        topicEntry.setStatus(result.isError() ?
          ((result.getCode() == -Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal()) ? 
           Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED : Status.RESOLUTION_FAILURE_BAD_TOPIC)
          : Status.RESOLVED);

        
        completeTopicResolution(topicEntry, result, resolvedTopic);
        callback.onEntry(topicEntry);
    }
    
    /**
     * Settles each entry still UNRESOLVED with one shared result: on success each resolves to its
     * own requested topic string, on error each fails with the status resolutionResult derives
     * from the code. requestContext is not used here.
     */
    private void completeUnresolved(OperationResult result,
            ArrayList<TopicEntry> topics, RequestContext requestContext,
            SubscriptionManager3.TopicEntryCallback callback) 
    {
        for (TopicEntry topic: topics) {
            if (topic.getStatus() == Status.UNRESOLVED) {
                resolutionResult(topic, result, result.isError() ? null : topic.getTopic() , callback);
            }
        }        
    }

    


    /**
     * Continues an auto-registration batch. When registration succeeded and the service's
     * resolution service is known, the batch is sent for resolution and reported later. Otherwise
     * the still unresolved entries are settled now: success without a resolution service resolves
     * them to their own strings, while an unknown resolution service or a registration error
     * becomes an error coded with the negated SERVICE_AUTHORIZATION_FAILED ordinal. A registration
     * error keeps its own description, source, category and details.
     */
    private void processPostRegistrationResolve(
            OperationResult status,  RequestMessage service,
            final RequestContext requestContext,
            final ArrayList<TopicEntry> topics,
            final SubscriptionManager3.TopicEntryCallback callback)
    {
        getLogger().log(Level.FINEST, "In processPostRegistrationResolveCb");
        
        assert topics != null && topics.size() > 0;
        
        if (!status.isError()) {
            assert service != null && service.isRegistered();
            if (service.hasResolutionService()) {
                String resolutionService = service.getResolutionServiceName();
                RequestMessage resolutionServiceObj = 
                        serviceRegistry.getServiceByName(resolutionService);
                if (resolutionServiceObj != null) {                    
                    requestObjectIdResolve(resolutionServiceObj, topics,
                            requestContext, new ListResolveCallback(requestContext, topics, callback));
                    return;
                }
                status = new OperationResult (-Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal(),
                        "resolution Service is not ready", "ProviderSession");
             }
        }
        else {
            status = new OperationResult(-Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal(),
                    status.getDescription(), status.getSource(),
                    status.getCategory(),  status.getDetails());
            
                        
        }    
                   
        completeUnresolved(status, topics, requestContext, callback);
    }
  
    /**
     * Sends a single resolve request for all entries to the given resolution service and reports
     * replies through callback.
     */
    private void 
    requestObjectIdResolve(RequestMessage service, final ArrayList<TopicEntry> topicEntries, final RequestContext requestContext, 
            final ResolveCallback callback)
    {
        getLogger().log(Level.FINEST, "In requestObjectIdResolve");
        
        int ojbResolveReqId;
        try 
        {
            // A service without the ObjectIdResolveRequest operation skips resolution:
            // onComplete(SUCCESS) resolves each still unresolved entry to its own topic string.
            ojbResolveReqId = service.findOperationByName(objectIdResolveRequestName).getOperationId();
            
        }
        catch(NotFoundException e) {
            // The comma-separated topic list is built only when INFO logging is enabled.
            if (getLogger().isLoggable(Level.INFO)) {
                StringBuilder builder = new StringBuilder();
                for (int i=0; i < topicEntries.size(); ++i) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(topicEntries.get(i).getTopic());
                }
                getLogger().info("Skip topic resolution for "+ builder.toString() + 
                           " - create request failed on " + 
                           service.name() + " (" + e.getMessage()+")");
            }
            callback.onComplete(OperationResult.SUCCESS);
            return;
        }
        
        // i is both the entry's request index and its position in topicEntries;
        // objectIdResolveResult treats each result's correlation id as this index.
        int i = 0;
        ObjectIdResolveRequest objectIdResolveRequest  = new ObjectIdResolveRequest();
        for (final TopicEntry topicEntry : topicEntries) {
            String topic = topicEntry.getTopic();
            
            String serviceName = TopicNameParser.getServiceName(topic);
            // Each entry carries the id of its own topic's service, not of the resolution service,
            // so that service must be found by name here because the result is dereferenced.
            RequestMessage existingService = serviceRegistry.getServiceByName(serviceName);
            
            ObjectIdResolveRequestEntry entry = new ObjectIdResolveRequestEntry();
            entry.setTopic(topic);
            entry.setServiceId(existingService.getServiceId());
            entry.setIndex(i);
            
            objectIdResolveRequest.getEntries().add(entry);
            ++i;
        }
        
        // This CorrelationID appears only in log messages; it is not passed to sendEvent.
        CorrelationID cid = new CorrelationID();
        
        if (getLogger().isLoggable(Level.FINER))
        {
            getLogger().finer("Request (cid = " + cid + ") = " + 
                    objectIdResolveRequest);        
            getLogger().finer("ObjectIdResolveRequest = " + 
                    MessageFormatter.formatMessage(objectIdResolveRequest));
        }
        
        try {
            AbstractEventSender.EventCallback eventCallback = 
                new AbstractEventSender.EventCallback() {

                    @Override
                    public void onMessage(
                            SessionPlatform.RequestStatus status, ProtocolMessage header,
                            ByteBuffer buffer)
                    {
                        objectIdResolveResult(status, header, buffer, topicEntries, callback);
                        
                    }};
            // Partial and final replies arrive at eventCallback, which hands them to
            // objectIdResolveResult together with this batch and callback.
            eventSender.sendEvent(eventCallback,
                requestContext, objectIdResolveRequest, null,
               (short) 1214, ojbResolveReqId,
               SessionUtil.primaryTransport, SessionUtil.secondaryTransport, null);
            
        }
        catch(Exception e) {
            // A send exception completes the batch at once with an IO_ERROR result, failing every
            // still unresolved entry.
            if (getLogger().isLoggable(Level.INFO)) {
                getLogger().info("Failed to send ObjectIdResolveRequest " +
                        "cid = " + cid + MessageFormatter.formatMessage(objectIdResolveRequest));
                
            }
            callback.onComplete(new OperationResult(-1,
                    "Failed to send resolution request", "ProviderSession",
                    "IO_ERROR", null) );
                       
        }
    }


    
    /**
     * Handles one reply to a resolve request, which may be one of several partial replies before
     * the final one.
     */
    private void objectIdResolveResult(
            SessionPlatform.RequestStatus status, ProtocolMessage header, ByteBuffer buffer,
            ArrayList<TopicEntry> topicEntries, ResolveCallback callback)
    {
        getLogger().log(Level.FINEST, "In objectIdResolveResultCb");
        
        // Any status other than a partial or final response ends the batch with an error whose
        // code is the status ordinal.
        if (status != SessionPlatform.RequestStatus.PARTIAL_RESPONSE &&
        status != SessionPlatform.RequestStatus.FINAL_RESPONSE) {
            getLogger().severe("ObjectId resolution request failed, " +
                        "status = " + status.ordinal());
            callback.onComplete(new OperationResult(status.ordinal(),
                    "ObjectId resolution request failed",
                    "ProviderSession", "UNCLASSIFIED", null));
            return;
        }
         
        ObjectIdResolveResponse resolveResponse
            = new ObjectIdResolveResponse();
       
        // The reply buffer is read as BER into resolveResponse.
        BerInput input = new BerInput(buffer);
        try {
            SchemaEncodeHelper.encode(input, resolveResponse);
        }
        catch(IOException e) {
            getLogger().log(Level.WARNING,
                    "Failed to decode ObjectIdResolveResponse", e);
            // A decode error on the final reply ends the batch; on a partial reply the method goes
            // on with whatever resolveResponse holds.
            if (status == SessionPlatform.RequestStatus.FINAL_RESPONSE) {
                callback.onComplete(new OperationResult(1,
                        "Failed to decode ObjectIdResolveResponse",
                        "ProviderSession", "IO_ERROR", null ));
                return;
            }
        }
        
        // A request-level error settles all unresolved entries with the server's failure detail.
        if (resolveResponse.hasError()) {
            FailureDetail detail = resolveResponse.getError();
            assert 0 != detail.getCode();
            assert status == SessionPlatform.RequestStatus.FINAL_RESPONSE;
            
            callback.onComplete(new OperationResult(detail.getCode(),
                    detail.getMessage(), detail.getSource(),
                     detail.getCategory(),  detail.getSubcategory()));            
        }
        else if (resolveResponse.hasResults())
        {
            for (TopicResolveStatus entry : resolveResponse.getResults()) {
                // The correlation id is the index requestObjectIdResolve assigned, that is, the
                // entry's position in the batch list.
                int topicIndex = entry.getCorrelationId();
                if (null != entry.getResolveError()) {
                    FailureDetail detail = entry.getResolveError();
                    callback.onTopicResult(topicIndex, new OperationResult(detail.getCode(),
                      detail.getMessage(), detail.getSource(),
                      detail.getCategory(), detail.getSubcategory()), null);
                   
                }
                else {
                    // A successful result passes the server's resolved string, which becomes the
                    // entry's resolved topic.
                    callback.onTopicResult(topicIndex, OperationResult.SUCCESS, entry.getResolvedTopicString());
                }
            }
            // Only the final reply completes the batch; entries that received no result are then
            // resolved to their own topic strings.
            if (status == SessionPlatform.RequestStatus.FINAL_RESPONSE) {
                callback.onComplete(OperationResult.SUCCESS);
            }
        }
        else
        {
            // A reply with neither an error nor results ends the batch with an error.
            getLogger().severe("Unhandled ObjectIdResolveResponse");
            
            callback.onComplete(new OperationResult(1,
                    "Unhandled ObjectIdResolveResponse",
                    "ProviderSession", "UNCLASSIFIED", null));
            
        }

    }
    

    /**
     * Registers a topic with the given internal id under the requested string by delegating to the
     * registry's createTopic.
     */
    @Override
    public TopicImpl getOrCreateStatus(long internalTopic, String requestedTopicString)
    {
        return topicRegistry.createTopic(requestedTopicString, internalTopic);
    }

    /**
     * Registers the topic under the entry's resolved string and the server-assigned id, then names
     * it with the originally requested string and records whether it is active.
     */
    private TopicImpl createTopicFor(long topicId, TopicEntry topicEntry,
            boolean isActive)
    {
        
        TopicImpl topic = topicRegistry.createTopic(topicEntry.getResolvedTopic(),
               topicId);
        topic.setTopicName(topicEntry.getTopic());
        topic.setActive(isActive);
        
        return topic;
    }
    
    
    /**
     * Looks up a registry topic by its id.
     */
    @Override
    public TopicImpl findStatus(Long topicId)
    {
        return topicRegistry.getTopic(topicId);
    }
    
    
    
    /**
     * Runs failover for every registry topic and starts doneCallback once all are accounted for.
     * remaining starts at the topic count and drops by one per topic: resolved topics and topics
     * of restricted services are counted here, the others in failOverTopicCreation as each outcome
     * arrives. failOverTopicCreation starts doneCallback when its decrement reaches zero, and this
     * method does so when its own last decrement left zero. With an empty registry doneCallback
     * starts at once.
     */
    public void registerListener(final SubscriptionManager3.TopicStatusCallback failoverHandler, final Startable doneCallback)
    {
        getLogger().log(Level.FINE, "Initiating TopicManager failover");
        HashMap<Long, TopicImpl> topics = topicRegistry.getTopics();
        // Shared with the failOverTopicCreation calls made from callbacks; the atomic counter
        // keeps their decrements and these consistent.
        final AtomicInteger remaining = new AtomicInteger(topics.size());
        // count reflects only this method's own decrements. For example, with 3 topics, 2 resolved
        // and 1 of a restricted service, remaining goes 3, 2, 1, 0, so count is 0 and doneCallback
        // starts after the loops.
        int count = remaining.get();       
        Map<String, ArrayList<TopicImpl>> serviceTopics = new HashMap<>();
        
        for (Map.Entry<Long, TopicImpl> entry : topics.entrySet()) {
            TopicImpl topic = entry.getValue();
            if (topic.isResolved()) {
                count = remaining.decrementAndGet();
            }
            else {
                getLogger().info("Topic failover for: " + topic.getTopicName());
             
                // Unresolved topics are prepared for re-creation before being grouped.
                TopicUtil.prepareForFailover(topic);                
                RequestMessage service = null;
                
                String serviceName;
                // The service name comes from the topic's service when it has one, otherwise it is
                // parsed from the topic name.
                if (topic.service() == null) {
                    serviceName = TopicNameParser.getServiceName(topic.getTopicName());
                }
                else {
                    serviceName = topic.service().name();
                }
                 
                
                
                // Topics are grouped by service so that each service gets one create request.
                if ( null != (service = serviceRegistry.getServiceByName(serviceName))) {
                                      
                    ArrayList<TopicImpl> list = serviceTopics.get(serviceName);
                    if (list == null) {
                        list = new ArrayList<>();
                        serviceTopics.put(serviceName, list);
                    }
                    
                    assert list != null;
                    
                    list.add(topic);
                }
                else {
                    // A topic whose service is not found fails at once, which counts it down and
                    // dispatches its failover error.
                    OperationResult errorResult = new OperationResult(-1, "Topic creation failed on failover", 
                            "ProviderSession");
                    failOverTopicCreation(errorResult, topic.getTopicName(), topic, null, 
                            remaining, failoverHandler, doneCallback);                                      
                }
                 
                 
            }   
        }
        
        
        for (Map.Entry<String, ArrayList<TopicImpl>> entry : serviceTopics.entrySet()) {
            final ArrayList<TopicImpl> serviceTopicList = entry.getValue();
            RequestMessage service = serviceRegistry.getServiceByName(entry.getKey());         
            // Restricted services need no server request, so their topics are counted as done
            // without calling failoverHandler.
            if (service.isRestricted()) {
                for (int i = 0; i < serviceTopicList.size(); ++i) {
                    count = remaining.decrementAndGet();
                }
            }
            else {                
                // Passes each per-topic outcome to failOverTopicCreation, using index to find the
                // topic's name in this service's list.
                SubscriptionManager3.TopicEventCallback callback = new SubscriptionManager3.TopicEventCallback()
                {

                    @Override
                    public void onTopicEvent(final int index, OperationResult status,
                            EventImpl event, TopicImpl topic,  Integer messageSequenceNumber)
                    {
                        failOverTopicCreation(status, serviceTopicList.get(index).getTopicName(), topic, messageSequenceNumber,  
                                remaining, failoverHandler, doneCallback);
                        
                    }
                    
                };
                
                // The request uses the service's own request context.
                createTopicsInFailover(serviceTopicList, service.getRequestContext(), callback);       
            }
        }

        if (count == 0) {
            getLogger().log(Level.FINE, "TopicManager failover done");
            doneCallback.start();
        }

    }
    
    
    /**
     * Records one failover outcome: counts it down, dispatches error events on failure, notifies
     * failoverHandler, and starts doneCallback when the count reaches zero.
     */
    private void failOverTopicCreation(OperationResult status, String subscriptionString, TopicImpl topic, 
            Integer messageSequenceNumber, 
            AtomicInteger remaining, SubscriptionManager3.TopicStatusCallback failoverHandler, Startable doneCallback)
    {
        getLogger().log(Level.FINEST, "In failOverTopicCreationCb");
        // Decremented first, for success and failure alike, so each call accounts for exactly one
        // topic.
        int rem = remaining.decrementAndGet();
        
        if (status.isError()) {
            
            ArrayList<EventImpl> failoverErrors = new ArrayList<>();
            EventImpl topicStatusEvent = EventFactoryRegistry.createTopicStatusErrorEvent(getSession(), 
                    topicFailoverErrorName,
                    new CorrelationID(), subscriptionString, status);                    
            // With a known topic, any detach event is made under the topic's lock and placed
            // before the failover status event in the batch; the topic's creation state is then
            // reset and its id stamped on the status event.
            if (topic != null) {
                synchronized(topic) {
                    EventImpl detachEvent = TopicUtil.detach(topic, getSession());
                    if (detachEvent != null){
                        getLogger().fine("Failing for Topic : "+ topic.getTopicName());
                        failoverErrors.add(detachEvent);
                    }
                    
                }
                topic.resetCreation();
                topicStatusEvent.setSequenceNumber(topic.getTopicId());
            }                     
            
            failoverErrors.add(topicStatusEvent);
            // Both events go out together as a single TOPIC_STATUS batch on eventQueue.
            EventBase event = EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS,
                    failoverErrors);
            eventQueue.dispatch(event);
        }
        
        if (failoverHandler != null) {
            if (getLogger().isLoggable(Level.FINEST) && topic != null) {
                getLogger().finest("Failover for topic " +
                        "Id : " + topic.getTopicId() + " uts : " + topic.getTopicName() 
                        + " completed with sequence Number : " + messageSequenceNumber);
            }
            // The handler hears successes and failures alike; the sequence number comes from the
            // create reply and is null on every failure path here.
            failoverHandler.onTopicStatus(status, topic, messageSequenceNumber);
        }

        // Only a call whose decrement reaches zero starts doneCallback from here.
        if (rem == 0 && doneCallback != null) {
            getLogger().log(Level.FINE, "TopicManager failover done");
            doneCallback.start();
        }
    }
    
    
    /**
     * Re-creates the failover topics still pending creation with one create request, reporting
     * through cb by each topic's position in topics. Topics not pending creation are reported at
     * once as SUCCESS with no event.
     */
    private void createTopicsInFailover(final ArrayList<TopicImpl> topics, 
            final RequestContext requestContext, final SubscriptionManager3.TopicEventCallback cb)
    {
        getLogger().log(Level.FINEST, "In createTopicsInFailover for size = " + topics.size());
        final ArrayList<TopicEntry> newTopicEntries = new ArrayList<>();
        // topicIndices[k] is the position in topics of newTopicEntries[k]; for example, topics [A
        // created, B pending] give newTopicEntries [B] and topicIndices [1].
        final ArrayList<Integer> topicIndices = new ArrayList<>();
        int i = 0;
        for (TopicImpl topic : topics) {
            if (topic.isPendingCreation()) {
               // The fresh entry carries the topic's name, a new CorrelationID, its existing id,
               // its topic string as the resolved topic and its service, which
               // handleCreateTopicResponse requires on success.
               TopicEntry topicEntry = new TopicEntry(topic.getTopicName(),
                       new CorrelationID(), topic.getTopicId());
               topicEntry.setResolvedTopic(topic.getTopicString());
               topicEntry.setService(topic.service());
                newTopicEntries.add(topicEntry);
                topicIndices.add(i);
            }
            else {
                // Topics that already exist count as successes; cb gets a null event and a null
                // sequence number.
                assert cb != null;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("onCreateCompletion for " +
                            "index = " + i + " topic Id = " + topic.getTopicId()
                            + " uts = " + topic.getTopicName());}                
                    cb.onTopicEvent(i, OperationResult.SUCCESS, null, topic, null);
            }
            ++i;
        }

        // With nothing pending no request is sent; every topic was already reported in the loop.
        if (newTopicEntries.isEmpty()) {
            return;
        }
        
        ListSequenceElement request =
                new ListSequenceElement();

        request.getItems().ensureCapacity(newTopicEntries.size());
        for (i = 0; i < newTopicEntries.size(); ++i) {
            TopicStatus entry = new TopicStatus();
            entry.setTopicId(newTopicEntries.get(i).getResolvedTopic());
            // Each item carries the topic's current activation state as a hint, taken from the
            // original list through topicIndices.
            entry.setTopicActivationStateHint(topics.get(topicIndices.get(i)).isActive());
            request.getItems().add(entry);
        }
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.info("Sending CreateTopic in failover. "
                    + "createTopicRequest = " + MessageFormatter.formatMessage(request));
        }        
        
        MessageSink messageSink = new MessageSink()
        {

            public void handleMessageDetails(int index,
                    OperationResult status, long topicId, boolean isActive,
                    Integer messageSequenceNumber)
            {
                // This index is a position in newTopicEntries, which may differ from a position in
                // topics when some topics were skipped, so it is mapped back through topicIndices.
                handleCreateTopicResponse(newTopicEntries, index, status, topicId,
                        isActive, messageSequenceNumber, new SubscriptionManager3.TopicEventCallback()
                {
                    @Override
                    public void onTopicEvent(int entryIndex, OperationResult entryStatus,
                            EventImpl event, TopicImpl topic, Integer sequenceNumber)
                    {
                        cb.onTopicEvent(topicIndices.get(entryIndex), entryStatus, event, topic, sequenceNumber);
                    }
                });
                
            }
            


            public void handleMessage(OperationResult status)
            {
                if (status.isError()) {
                    processCreateTopicFailure(status, newTopicEntries, cb);
                }
                
            }
            
        };
        
        CreateTopicsHandler callback = new CreateTopicsHandler(messageSink);

        // On a send exception each pending topic is failed with code 1005 at its position in
        // topics.
        try {
            eventSender.sendEvent(callback, requestContext,
                    request, null, (short) 1256, 0L, null, null, null);
            
        }
        catch (Exception e) {
            OperationResult errorResult = new OperationResult(1005, "Error sending create topic request", 
                    "ProviderSession", "IO_ERROR", null);
            for (i=0; i < newTopicEntries.size(); ++i) {
                TopicEntry topicEntry = newTopicEntries.get(i);
                    cb.onTopicEvent(topicIndices.get(i), errorResult, EventFactoryRegistry.createTopicCreateFailureEvent(getSession(), 
                            topicEntry.getCorrelationId(), topicEntry.getTopic(), errorResult), null, null);

            }
                        
        }
    }
    
    
    private Logger getLogger()
    {
        return logger;
    }
    
   
    /**
     * The schema definitions passed to every event factory call here come from the admin schema.
     */
    private SchemaDefinitions getSession()
    {
        return EventFactoryRegistry.getAdminSchema().getSession();
    }
    
}
