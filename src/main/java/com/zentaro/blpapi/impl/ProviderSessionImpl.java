package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.ResolutionList;
import com.zentaro.blpapi.Topic;
import com.zentaro.blpapi.TopicList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The nested listeners and callbacks below share this session's state: tickBuffer is guarded by
 * its own monitor, topicsByCorrelationId links recap requests to later publishes, and correlations
 * holds the ids registered here until their operation completes.
 */
public class ProviderSessionImpl extends SessionImpl {

/**
 * Service registration mode used when resolving or creating topics.
 */
public enum ServiceRegistrationMode {
    /**
     * Services are not registered automatically.
     */
    DONT_REGISTER_SERVICES(1),

    /**
     * Services are registered automatically.
     */
    AUTO_REGISTER_SERVICES(2)
    ;

    /**
     * Integer representation of the registration mode.
     */
    private final int code;
    /**
     * Stores the integer code, 1 for DONT_REGISTER_SERVICES and 2 for AUTO_REGISTER_SERVICES.
     */
    ServiceRegistrationMode(int code) {this.code = code;}

    /**
     * Returns the code given at construction, for example 2 for AUTO_REGISTER_SERVICES.
     */
    public int value() {return code;}
}

/**
 *  Collects the topics and sequence numbers reported while the session
 *  starts, sends the pending tick buffer payloads once it is ready and
 *  schedules the expiry of the collected topics.
 */
private class SessionStartListener implements
    SubscriptionManager3.TopicStatusCallback, Startable
{
    /**
     * Created in the constructor so that onTopicStatus can add topics to it before start()
     * schedules it.
     */
    TopicExpiryTask expiryTask;
    /**
     * Topic id and sequence number pairs reported by onTopicStatus; a Vector, so additions are
     * synchronized.
     */
    private List<TickBufferCache.TopicSeqNo> pendingCreations
        = new Vector<TickBufferCache.TopicSeqNo>();

    public SessionStartListener() {
        expiryTask = new TopicExpiryTask();
    }

    /** Sends the cached tick buffer payloads and marks the connection ready. */
    @Override
    public void start() {
        // Holding the tickBuffer monitor across the replay and the readiness flip means
        // sendSubscriptionData, which checks readiness under the same lock, cannot cache a payload
        // between the two steps and then skip sending it.
        synchronized(tickBuffer) {
            // Each find2 call starts from the payload found for the previous pair, so last ends as
            // the payload reached by the final pending creation; with no pending creations it
            // stays null.
            TickBufferCache.Payload last  = null;
            for (TickBufferCache.TopicSeqNo topicseqno: pendingCreations) {
                last = tickBuffer.find2(topicseqno.getTopicId(),
                    topicseqno.getSeqNo(), last).getPayload();
            }
            // Visits the cached payloads starting from last and resends each one; the visitor
            // returns true for every payload it sees.
            tickBuffer.countPayloads(last,
                new TickBufferCache.PayloadVisitor() {
                    public boolean visit(int seqno, int size,
                                         ByteBuffer[] buffers)
                    {
                        for(ByteBuffer buffer : buffers) {
                            // An earlier send may have moved the buffer position to its limit, so
                            // rewind resets it to zero before the buffers are sent again.
                            buffer.rewind();
                        }
                        sendMessage(seqno, size, buffers);
                        return true;
                    }
                });
            // The connection is marked ready only after the replay, so later sendSubscriptionData
            // calls send directly instead of only caching.
            ProviderSessionImpl.this.setConnectionReady(true);
        }
        // Expiry of the collected topics runs 30000 ms, that is 30 seconds, after start, through
        // the event dispatcher.
        expiryTask.schedule(30000);
    }


    /**
     * Error results and null topics are ignored; otherwise the topic is tracked for expiry, and a
     * non-null seqno also queues a pending creation that start() replays from.
     */
    @Override
    public void onTopicStatus(OperationResult status, /* Nullable */
                              TopicImpl topic, /* Nullable */Integer seqno)
    {
        if (status.isError()) {
            return;
        }
        else if (topic == null) {
            return;
        }
        else {
            expiryTask.getTopics().add(topic);
            if (seqno != null) {
                pendingCreations.add(new TickBufferCache.TopicSeqNo(
                    topic.getTopicId(), seqno));
            }
        }
    }
} // SessionStartListener

/**
 * Scheduled task that dispatches a topic status event for each tracked
 * topic that has expired.
 */

class TopicExpiryTask implements Callable<Void> {

    /**
     * Topics collected by SessionStartListener.onTopicStatus; a Vector, so concurrent adds are
     * synchronized.
     */
    List<TopicImpl> topics;
    /**
     * Holds the handle returned by the event dispatcher's schedule call.
     */
    Object future = null;

    public TopicExpiryTask() {
        this.topics = new Vector<TopicImpl>();
    }

    public List<TopicImpl> getTopics() {
        return topics;
    }

    /**
     * Runs once the scheduled time arrives; each topic is locked while SubscriptionStatusUtil
     * decides whether an unsubscribe event is due, so that check and the change it makes stay
     * together, as onSubscribe and onUnsubscribe also synchronize on their topic.
     */
    @Override
    public Void call() {
        for (TopicImpl topic :topics) {
            synchronized (topic) {
                EventImpl expiry =
                    SubscriptionStatusUtil.unsubscribeEventIfMayBe(topic, getSessionContext());
                // A null result means the topic needs no expiry, so no event is dispatched for it.
                if (expiry != null) {
                    getLogger().fine("Expiring Topic : " + topic.getTopicName());
                    adminHandler.dispatch(EventFactory.createSingleItemEvent(
                        Event.EventType.TOPIC_STATUS,
                        expiry));
                }
            }
        }

        return null;
    }

    /**
     * Turns the relative delay into an absolute time: with after 30000 and a current time of
     * 1000000 ms, the task is due at 1030000 ms.
     */
    public void schedule(int after) {
        future = getEventDispatcher().schedule(System.currentTimeMillis() + after, this);
    }
}

/**
 * Lets callers of the eight-argument constructor supply the requestHandler; the constructor passes
 * it adminHandler, the session context, the channel and sessionId.
 */
public interface RequestHandlerFactory {
    RequestHandler createHandler(
        MessageListener sink,
        SchemaDefinitions context,
        SessionPlatform channel,
        int maxfailures
    );
}


/** build a "publish only" synchronous channel */
static SessionPlatform.PlatformOptions
buildPublishOptions(SessionParameters params)
{
    // Builds publisher options from the session parameters: the authenticator is set to publisher
    // mode, the host name field carries two CRLF-terminated header lines, the retry interval is
    // the dead peer timeout, and the burst and pending request limits come from the parameters'
    // correlation id and pending request maxima.
    SessionPlatform.PlatformOptions options = new SessionPlatform.PlatformOptions();
    options.setAuthenticator(ProcessType.PUBLISHER);
    options.setClientMode(params.getClientMode());
    int timeout = SessionUtil.DEAD_PEER_TIMEOUT;
    options.setHostName(
        "FUNCTION: PUBLISH\r\n" + "APIPLUS_SUPPORTED:1\r\n");
    options.setPort(30);
    options.setRetryInterval(timeout);
    options.setMaxBurst(params.getMaxCorrelationIds());
    options.setMaxPendingRequests(params.getMaxPendingRequests());
    return options;
}

/**
 * Uses a ChannelFactory that wraps every channel in a ChannelGroup, then delegates to the
 * four-argument constructor.
 */
public ProviderSessionImpl(
                       SessionParameters parameters,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatcher)
{
    this(parameters, eventHandler, dispatcher, new ChannelFactory() {

        @Override
        public SessionPlatform createChannel(SessionPlatform.PlatformOptions options,
                                             List<Connection.ChannelSettings> data,
                                             EventDispatcher dispatcher,
                                             SessionPlatform.MessageFilter filter,
                                             int sessionId)
        {
            return new ChannelGroup(
                options, data, dispatcher, filter, sessionId);
        }
    });
}

/**
 * Passes a null data cache, so the full constructor builds a DeferredRequestManager; also supplies
 * publish options from buildPublishOptions and factories for a ServiceManager and a
 * ResponseManager.
 */
public ProviderSessionImpl(
                       SessionParameters parameters,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatcher,
                       ChannelFactory sessionGroupFactory)
{
    this(parameters,
         eventHandler,
         dispatcher,
         null,
         buildPublishOptions(parameters),
         sessionGroupFactory,
         new ServiceManagerFactory() {
             @Override
             public ServiceRegistry createServiceManager(SessionPlatform sessionGroup,
                     AbstractEventSender eventSender, MessageListener logger,
                     int requestId) {
                 return new ServiceManager(sessionGroup, eventSender,
                         logger, requestId);
             }
         },
         new RequestHandlerFactory() {
             @Override
             public RequestHandler createHandler(MessageListener sink,
                     SchemaDefinitions context, SessionPlatform channel,
                     int maxfailures) {
                return new ResponseManager(sink,
                        context, channel, maxfailures);
            }
        }
    );
}

public ProviderSessionImpl(SessionParameters parameters,
        EventHandler eventHandler, ThreadPoolEventDispatcher dispatcher,
        DataCache dataCacheFactory, SessionPlatform.PlatformOptions options,
        ChannelFactory sessionGroupFactory,
        ServiceManagerFactory serviceRegistryFactory,
        RequestHandlerFactory responseManagerFactory) {
    // Must run first; the connection manager factory it receives builds a PlatformController from
    // the retry settings handed to it.
    super(parameters,eventHandler,dispatcher,options,sessionGroupFactory,
          serviceRegistryFactory,
          new ConnectionManagerFactory() {
          @Override
          public SessionController createConnectionManager(
              SessionPlatform group, EventDispatcher dispatcher,
              int maxconsecutiveFailures,
              long initialRetryIntervalMilliSeconds,
              boolean randomizeRetryInterval,
              int retryIntervalFactor,
              int maxFallbackWaitingTime) {
              return
                  new PlatformController(group, dispatcher,
                      maxconsecutiveFailures,
                      initialRetryIntervalMilliSeconds,
                      randomizeRetryInterval,
                      retryIntervalFactor,
                      maxFallbackWaitingTime
                  );
          }});

        // 20% of the available memory, capped at 16 MB
        int tickBufferSize   = (int) ((Runtime.getRuntime().maxMemory()
            - Runtime.getRuntime().totalMemory()
            + Runtime.getRuntime().freeMemory()) * 0.20);
        // With 1024 MB max, 256 MB total and 128 MB free, the estimate is 896 MB and 20% of it is
        // about 179 MB, so the size is capped to 16777216 bytes; a product above Integer.MAX_VALUE
        // is clamped to that value by the double-to-int cast before this check.
        if (tickBufferSize > 16777216) {
            tickBufferSize = 16777216;
        }
        getLogger()
            .log(Level.INFO,
                 "Tick buffer size = %1$d, Max memory size = %2$d,"
                + " Total Memory size = %3$d, Free Memory size = %4$d",
                new Object[]{Integer.valueOf(tickBufferSize),
                Long.valueOf(Runtime.getRuntime().maxMemory()),
                Long.valueOf(Runtime.getRuntime().totalMemory()),
                Long.valueOf(Runtime.getRuntime().freeMemory())});
        // Sized by tickBufferSize; sendSubscriptionData adds encoded payloads to it and
        // SessionStartListener.start replays them.
        tickBuffer = new TickBufferCache(
            5000, tickBufferSize,
            null,
            sessionId);

        // Built before dataPublisher and topicManager, which both receive it.
        topicStore = new TopicRegistry(serviceManager,
                                        sessionId);

        // A caller-supplied data cache replaces the default DeferredRequestManager; either way it
        // is registered as a service listener next.
        if (dataCacheFactory == null) {
            dataCache = new DeferredRequestManager(
                serviceManager, sessionId);
        }
        else {
            dataCache = dataCacheFactory;
        }

        // Registering the cache with serviceManager makes it receive the service notifications
        // sent to that manager's listeners.
        serviceManager.addServiceListener(dataCache);

        // Depends on the tick buffer, topic store and data cache built above, and is itself passed
        // to topicManager, so this order must hold.
        dataPublisher = new SubscriptionManager(channel,
                                                 adminHandler,
                                                 topicStore,
                                                 dataCache,
                                                 tickBuffer,
                                                 sessionId);

        topicManager = new TopicManager(serviceManager,
                                     dataSender,
                                     adminHandler,
                                     dataPublisher,
                                     topicStore,
                                     sessionId);

        requestHandler = responseManagerFactory.createHandler(
            adminHandler, getSessionContext(), channel, sessionId);


        // A concurrent map, so puts from onRecapRequest and removes from sendSubscriptionData need
        // no extra locking.
        topicsByCorrelationId =
                        new ConcurrentHashMap<CorrelationID, TopicImpl>();

        // Installed last, once everything dispatchMessage2 reaches has been built; accept returns
        // dispatchMessage2's result, true when the message was consumed here.
        channel.setMessageFilter(
          new SessionPlatform.MessageFilter()
            {
               public boolean
                   accept(ProtocolMessage protocolMessage,
                          ByteBuffer messageBuffer,
                          CompositeId connection)
               {
                   return dispatchMessage2(protocolMessage,
                                    messageBuffer,
                                    connection); }
            });
} // ctor

@Override
protected final void
    onConnectionUp(CompositeId id)
{
    // The base class handles the new connection first, then the publisher is told about it.
    super.onConnectionUp(id);
    dataPublisher.onConnectionUp(id);
}

@Override
protected final void
    onConnectionDown(CompositeId id)
{
    // After the base class and the publisher react, requests still open for the lost connection
    // are cancelled through requestHandler.
    super.onConnectionDown(id);
    dataPublisher.onConnectionDown(id);
    requestHandler.cancelAllRequests(id);
}

private boolean
    dispatchMessage2(ProtocolMessage protocolMessage,
                     ByteBuffer messageBuffer,
                     CompositeId connectionId)
{
    // Routes on the header flag value: handled cases return true, while the first case and any
    // unlisted value return false, so the message is left unconsumed. The cases that assert false
    // fail when assertions are enabled and otherwise fall through to break and return true.
    switch(protocolMessage.getHeaderFlags()) {
    case 956:
        return false;
    case 984:
    case 1212:
    case 1213:
    case 1235:
    case 1253:
        assert false;
        break;
    case 1055:
        // This flag value cancels only when the length field is 2 or 3; with any other length the
        // message is still reported as consumed.
        if (protocolMessage.getLength() == 3 ||
            protocolMessage.getLength() == 2) {
            handleResolutionCancel(protocolMessage, connectionId);
        }
        break;
    case 1206:
        handleResolveRequest(protocolMessage, messageBuffer, connectionId);
        break;
    case 1208:
        dataPublisher.onSubscriptionRequest(protocolMessage,
            messageBuffer, connectionId);
        break;
    case 1210:
        dataPublisher.onUnsubscribeRequest(protocolMessage,
            messageBuffer, connectionId);
        break;
    case 1214:
        handleServiceRequest(protocolMessage, messageBuffer, connectionId);
        break;
    case 1216:
        dataPublisher.onResubscribeRequest(protocolMessage,
            messageBuffer, connectionId);
        break;
    case 1226:
        handleResolutionCancel(protocolMessage, connectionId);
        break;
    case 1254:
        handleActivateRequest(protocolMessage, messageBuffer);
        break;
    case 1255:
        handleDeactivateRequest(protocolMessage,
            messageBuffer);
        break;
    case 1260:
    case 1270:
        handleRecapRequest(protocolMessage, messageBuffer);
        break;
    case 1267:
        handleSubscribeRequest(protocolMessage,
            messageBuffer);
        break;
    case 1268:
        handleResubscribeRequest(protocolMessage,
            messageBuffer);
        break;
    case 1269:
        handleUnsubscribeRequest(protocolMessage,
            messageBuffer);
        break;
    default:
        return false;
    }
    return true;
}

private void
    handleResolveRequest(ProtocolMessage protmsg,
                     ByteBuffer payload, CompositeId connectionId)
{
    // Forwarded with connectionId to sendResolveRequest; handleResolutionCancel passes the same
    // kind of value to cancelRequest, so it identifies a request in both paths.
    long encodedCid = protmsg.getEncodedValue();
    Integer uuid = null;
    Integer bpd = null;
    Integer seatType = null;
    String userName = null;
    String applicationName = null;
    String serviceName = null;
    String dataAddress = null;

    // First try to extract fields from auth user info protocol option attribute
    BinaryElement authOption = protmsg.findByType(13);

    // Option type 13 takes priority: when it is present, type 1045 is never examined, even if
    // Bpuid.parse fails and every identity field stays null.
    if (authOption != null) {
        getLogger().finest("Received ResolveRequest with PROTOCOL_OPTION_AUTH_USER_INFO.");
        Bpuid bpuid = Bpuid.parse(authOption);
        if(bpuid != null) {
            uuid = bpuid.getUuid();
            bpd = bpuid.getGuid();
            seatType = bpuid.getSeatTypeValue();
            userName = bpuid.getUserName();
            applicationName = bpuid.getApplicationName();
            serviceName = bpuid.serviceName();
            dataAddress = bpuid.getDataAddress();
        }
        else {
            getLogger().log(Level.INFO,"Invalid PROTOCOL_OPTION_AUTH_USER_INFO received: %1$s",
                    new String(authOption.getPayload()));
        }
    }
    else {

        // Otherwise fall back to the API identity option
        BinaryElement apiIdent = protmsg.findByType(1045);

        // Only uuid and bpd come from this option; seat type, user, application, service and data
        // address stay null.
        if (apiIdent != null){
            getLogger().finest("Received ResolveRequest with TAIL_OPTION_API_IDENT.");
            ByteBuffer buffer = ByteBuffer.wrap(apiIdent.getPayload());
            BerInput input = new BerInput(buffer);
            ApiIdent identifier = new ApiIdent();
            try {
                // If decoding throws, the error is logged and the counters are still read from the
                // partly filled identifier.
                identifier.readFrom(input);
            }
            catch(IOException e) {
                getLogger().log(Level.SEVERE, e.getMessage(), e);
            }
            uuid = Integer.valueOf(identifier.getCounter7());
            bpd  = Integer.valueOf(identifier.getCounter12());
        } else {
            getLogger().warning("Cant extract uuid, applicationId and seatType from ResolveRequest");
        }
    }

    // The topic strings come from the message body, whichever identity option was found.
    BerInput in = new BerInput(payload);
    TopicStringList tslist = new TopicStringList();
    try {
        // A decoding failure is only logged; the resolve request is still sent with whatever topic
        // strings tslist holds.
        SchemaEncodeHelper.encode(in, tslist);
    }
    catch (IOException ex)
    {
        getLogger().log(Level.WARNING,
            "Failed BER decoding: ", ex);
    }

    // Any identity field may be null here when neither option was present or parsing failed.
    requestHandler.sendResolveRequest(tslist.getTopicStrings(),
                uuid,bpd,seatType,userName,applicationName,serviceName,dataAddress,encodedCid, connectionId);
}

/**
 * The message length field serves as the code that picks both the service and, within it, the
 * operations with the same operation id.
 */
void handleServiceRequest(ProtocolMessage protmsg, ByteBuffer payload, CompositeId connectionId) {
    long encodedCid = protmsg.getEncodedValue();
    RequestMessage service = serviceManager.findServiceById((int)protmsg.getLength());
    if (service == null) {
        getLogger().warning("Publisher received unknown service request with serviceCode="
                + protmsg.getLength());
        return;

    }
    // First pass: finds the lowest operation index whose id equals the code, because that
    // operation's request definition is needed to decode the payload.
    int oIndex = 0;
    while(oIndex < service.numOperations()) {
        OperationImpl operation = service.findOperationByIndex(oIndex);
        if (operation.getOperationId().intValue() == (int)protmsg.getLength()) {
            break;
        }
        oIndex++;
    }
    if (oIndex == service.numOperations()) {
        getLogger().warning("Failed to find operations for request with serviceCode="
                + protmsg.getLength() + " in service " + service.name());
        return;
    }

    // The payload is decoded with the first matching operation's request definition, even when a
    // later operation is chosen below.
    ElementImpl element = ElementFactory.createElement(
            service.findOperationByIndex(oIndex).getRequestBaseDefinition(), true);

    BerInput nin = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(nin, (Resettable)element);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING,
                "Service request for publisher decoding failed", ex);
        return;
    }

    // continue from the first matching operation to find the one whose
    // request selection is present in the decoded element
    while(oIndex < service.numOperations()) {
        OperationImpl operation = service.findOperationByIndex(oIndex);
        if (operation.getOperationId().intValue() == (int)protmsg.getLength()) {
            // An operation without a request selection accepts the decoded element as it is; one
            // with a selection matches only when the decoded sequence contains that selection's
            // name. Example: operations 1 and 2 share the code, the payload was decoded with 1's
            // definition, 1's selection is absent and 2's is present, so index 2 is chosen.
            if (operation.getRequestSelection() == null) {
                break;
            }
            Name selectionName = operation.getRequestSelection().name();
            if (element.isSequenceType() && element.hasElement(selectionName)) {
                break;
            }
        }
        oIndex++;
    }
    // Reached when no operation from the first match onward accepts the element; the request is
    // dropped after a warning.
    if (oIndex == service.numOperations()) {
        getLogger().warning("Failed to find operation for request for publisher: "
                + element);
        return;
    }
    OperationImpl operation = service.findOperationByIndex(oIndex);
    // With a selection, the first child of the decoded sequence is sent instead of the whole
    // element.
    requestHandler.sendServiceRequest(
            operation.getRequestSelection() == null
                    ? element
                    : (ElementImpl)element.getElement(0),
            service,
            operation,
            encodedCid, connectionId);
}

private void
    handleResolutionCancel(ProtocolMessage protmsg,CompositeId connectionId)
{
    // Cancels by the encoded value that handleResolveRequest and handleServiceRequest forward,
    // scoped to the connection.
    long encodedCid = protmsg.getEncodedValue();
    requestHandler.cancelRequest(encodedCid, connectionId);
}

private void
    handleSubscribeRequest(ProtocolMessage protmsg,
                     ByteBuffer payload)
{
    // The handle methods below share one pattern: decode the BER payload into a holder, drop the
    // message with a warning if decoding fails, format the decoded form only when FINER is enabled
    // so the cost is skipped otherwise, then pass it to the matching on method.
    SequenceList slist = new SequenceList();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, slist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING,
            "Subscribe request decoding failed", ex);
        return;
    }
    if (getLogger().isLoggable(Level.FINER)) {
        getLogger().finer("Subscribe = " + MessageFormatter.formatMessage(slist));
    }
    onSubscribe(slist);
}

private void
    handleResubscribeRequest(ProtocolMessage protmsg,
                     ByteBuffer payload)
{
    SequenceAttribute rlist = new SequenceAttribute();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, rlist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING,
            "Resubscribe request decoding failed", ex);
        return;
    }
    if (getLogger().isLoggable(Level.FINER)) {
        getLogger().finer("Resubscribe = "
            + MessageFormatter.formatMessage(rlist));
    }

    onResubscribe(rlist);
}

private void
    handleUnsubscribeRequest(ProtocolMessage protmsg,
                     ByteBuffer payload)
{
    EkListSequence ekslist = new EkListSequence();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, ekslist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING,
            "Unsubscribe request decoding failed", ex);
        return;
    }
    if (getLogger().isLoggable(Level.FINER)) {
        getLogger().finer("Unsubscribe = "
            + MessageFormatter.formatMessage(ekslist));
    }
    onUnsubscribe(ekslist);
}

private void
    handleDeactivateRequest(ProtocolMessage protmsg,
                     ByteBuffer payload)
{
    ListAttributes tlist = new ListAttributes();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, tlist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING, "DeactivateTopic request decoding failed", ex);
        return;
    }

    if(getLogger().isLoggable(Level.FINER)) {
      getLogger().finer("DeactivateTopic = "+MessageFormatter.formatMessage(tlist));
    }

    onDeactivate(tlist);
}

private void
    handleActivateRequest(ProtocolMessage protmsg,
                     ByteBuffer payload)
{
    ListContainer tlist = new ListContainer();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, tlist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING, "ActivateTopic request decoding failed", ex);
        return;
    }

    if(getLogger().isLoggable(Level.FINER)) {
      getLogger().finer("ActivateTopic = "+MessageFormatter.formatMessage(tlist));
    }

    onActivate(tlist);
}

private void
    handleRecapRequest(ProtocolMessage protmsg,
                       ByteBuffer payload)
{
    ItemList rlist = new ItemList();

    BerInput in = new BerInput(payload);

    try {
        SchemaEncodeHelper.encode(in, rlist);
    }
    catch (IOException ex) {
        getLogger().log(Level.WARNING, "RecapRequest decoding failed", ex);
        return;
    }
    if(getLogger().isLoggable(Level.FINER)) {
      getLogger().finer("RecapRequest = "+MessageFormatter.formatMessage(rlist));
    }

    onRecapRequest(rlist);
}

/**
 * Encodes the subscription data of all active topics in {@code data},
 * stores it in the tick buffer and sends it when the connection is ready.
 *
 * @param data the subscription data messages to publish on topics.
 */
public
void sendSubscriptionData(TopicMessageAppender data)
{
    // subdata receives every active entry and is what gets sent; recapdata exists only when the
    // event has recap indices, and then it is what the tick buffer caches instead.
    MessageEncoder subdata = null;
    MessageEncoder recapdata = null;
    try {
        subdata = new MessageEncoder();
        if (data.hasRecapIndices())
            recapdata = new MessageEncoder();
    }
    catch (IOException ex) {
        getLogger().log(Level.SEVERE,
            "Exception creating SubscriptionDataMsgFormatter: ", ex);
        throw new IllegalArgumentException(ex);
    }

    // Each thread reuses one TopicSeqList rather than allocating one per call; it must be empty on
    // entry, which the reset at the end of this method maintains.
    TickBufferCache.TopicSeqList seqList = threadLocalBuffers.get();
    if (null == seqList) {
        seqList = new TickBufferCache.TopicSeqList();
        threadLocalBuffers.set(seqList);
    }
    assert(seqList.getCount() == 0);
    for (TickEvent.TopicDataEntry entry : data.getTopicDataList()) {
        TopicImpl topic;

        // Inactive topics are skipped entirely: no sequence number is consumed and nothing is
        // encoded for them.
        if (!entry.getTopic().isActive()) {
            continue;
        }

        topic = entry.getTopic();
        TopicImpl.SequenceNumberType ntype = topic.getSequenceNumberType();
        int seqNum;
        // Global sequence numbers are supplied with each entry; otherwise the topic's own counter
        // provides them.
        if (ntype == TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER) {
            assert(entry.getSequenceNumber() != null);
            seqNum = entry.getSequenceNumber().intValue();
        }
        else {
            // messages addressed with a correlationId do not advance the sequence
            int increment = (entry.correlationID() == null) ? 1 : 0;
            seqNum = topic.incrementSequenceNumber(increment);
        }

        ElementImpl elementData = entry.getElementData();

        // A cancellation with a correlator must refer to an earlier recap.
        if ((entry.getStatusCode() == 9999)
            && (entry.correlationID() != null))
        {
            // The correlation id must map to this same topic in topicsByCorrelationId, which
            // onRecapRequest fills; a missing or mismatched mapping drops only this entry, and a
            // valid one is removed so the id matches at most once.
            TopicImpl aux = topicsByCorrelationId.get(entry.correlationID());
            if ( (aux == null) || ( aux.getTopicId() != entry.getTopic().getTopicId() ) )
            {
                getLogger().severe("Invalid CorrelationId specified");
                continue;
            }

            topicsByCorrelationId.remove(entry.correlationID());
        }

        try {
            // Each element carries an extended header holding its sequence number, shared by the
            // subdata and recapdata copies.
            FrameHeaders.ExtendedHeader header = new FrameHeaders.ExtendedHeader(
                FrameHeaders.FieldFlag.E2_FIELD_SEQNO.value());
            header.setSeqNo(seqNum);

            // Encode the entry data into subdata
            subdata.appendElement((int) (entry.getTopic()
                .getTopicId() >>> 32), (int) (entry
                .getTopic().getTopicId() & 0xffffffff), 0, entry
                .getStatusCode(), header, elementData);

            // Cancellations are not added to the recap data
            if ((recapdata != null) && 
                (entry.getStatusCode() != 9999)) {
                // The 64-bit topic id is split into two ints, as for subdata: 0x0000000500000007
                // gives a high part of 5 from the unsigned shift and a low part of 7 from the int
                // cast.
                recapdata.appendElement((int) (entry.getTopic()
                    .getTopicId() >>> 32), (int) (entry
                    .getTopic().getTopicId() & 0xffffffff), 0, entry
                    .getStatusCode(), header, elementData);
            }
        }
        catch (IOException ex) {
            // An encoding failure is logged, and the entry's topic and sequence pair is still
            // added below.
            getLogger().log(Level.SEVERE,
                "Exception while encoding: " + elementData, ex);
        }

        // Entries with status code 9999 stay out of seqList, so the cached payload is not indexed
        // under their topic and sequence number.
        if (entry.getStatusCode() != 9999) {
            seqList.add(entry.getTopic().getTopicId(), seqNum);
        }
    }

    // Cache the data in the tick buffer and publish it.
    if (subdata.getElementCount() > 0) {
        // Nothing is cached or sent when every entry was skipped, as with an empty list or only
        // inactive topics.
        ByteBuffer[] subbufs = null;
        int subsize = subdata.size();
        try {
            subbufs = subdata.getBuffers();
        }
        catch (IOException ex) {
            getLogger()
                .log(Level.SEVERE,
                    "Exception getting data from SubscriptionDataMsgFormatter. Cannot publish or cache event.",
                    ex);
            throw new IllegalArgumentException(ex);
        }
        ByteBuffer[] recapbufs = null;
        boolean connectionReady;
        // Caching and the readiness check share the tickBuffer lock with
        // SessionStartListener.start, which replays and sets the flag inside one block, so a
        // payload is never cached after the replay while this method still sees the connection as
        // not ready.
        synchronized (tickBuffer) {
            if (null != recapdata) {
                // With recap data, only the recap payload is cached, and only if it holds at least
                // one element; if its buffers cannot be read, nothing is cached, but the send
                // below still goes ahead.
                if (recapdata.getElementCount() > 0) {
                    int crsize = recapdata.size();
                    try {
                        recapbufs = recapdata.getBuffers();
                    }
                    catch (IOException ex) {
                        getLogger().log(Level.SEVERE,
                                "Exception getting data from SubscriptionDataMsgFormatter. Cannot cache",
                                ex);
                        recapbufs = null;
                    }
                    if (null != recapbufs) {
                        tickBuffer.addPayload(seqList, 1213,
                                crsize, recapbufs);
                    }
                }
            }
            else {
                // Without recap indices, the sent payload itself is cached under the collected
                // topic and sequence pairs.
                tickBuffer.addPayload(seqList, 1213, subsize,
                    subbufs);
            }

            connectionReady = isConnectionReady();
        }
        // Sending outside the lock keeps channel I/O from holding tickBuffer.
        if (connectionReady) {
            sendMessage(1213, subsize, subbufs);
        }
    }
    // Clear local thread buffers
    seqList.reset();
}

/**
 * Wraps the buffers in a STRUCT-typed protocol message; a send failure is logged and not rethrown,
 * so callers cannot tell whether it went out.
 */
private void
    sendMessage(int type, int sequenceNumber, ByteBuffer[] buffers)
{
    ProtocolMessage message = new ProtocolMessage();
    message.setMessageType(type);
    message.setSequenceNumber(sequenceNumber);
    message.setType(EncodingType.STRUCT);
    try {
        channel.sendMessage(message, buffers);
    }
    catch (IOException ex) {
        getLogger().log(Level.SEVERE,
            "Exception in sending publishing message: ",
            ex);
    }
}

/**
 * A missing sequence number is allowed only for subscribed and unsubscribed messages, which yield
 * null; any other message type without one is rejected.
 */
public Topic getTopicFromMessage(EventImpl event) {
    Name eventType = event.messageType();
    Long correlator = event.getSequenceNumber();
    if (null == correlator) {
        if ((eventType == topicUnsubscribedType)
            || (eventType == topicSubscribedType))
        {
            return null;
        }
        throw new IllegalArgumentException("Invalid message type "
            + eventType);
    }

    TopicImpl status = topicManager.findStatus(correlator);

    // A topic that is found but has no subscribers also yields null, so callers get a topic only
    // while someone is subscribed.
    if ((null == status) || (!status.hasSubscribers())) {
        return null;
    }
    return status;
}

/**
 * Reads the topic name from resolvedTopic for resolution successes and from topic for recap,
 * subscribed and unsubscribed messages; other message types are rejected.
 */
public Topic createTopic(EventImpl event) {
    Name eventType = event.messageType();
    String topicName;
    if (eventType == resolutionSuccessType) {
        topicName = event.getElementAsString(resolvedTopicElement);
    }
    else {
        if ((eventType != topicRecapType)
            && (eventType != topicUnsubscribedType)
            && (eventType != topicSubscribedType))
        {
            throw new IllegalArgumentException("Invalid message type "
                + eventType);
        }
        topicName = event.getElementAsString(topicElement);
    }
    Long correlator = event.getSequenceNumber();
    // Without a sequence number there is no topic to look up, so the caller is sent to the
    // asynchronous creation path.
    if (null == correlator) {
        throw new IllegalArgumentException("Create topic request could not complete locally, please use blpapi_ProviderSession_createTopicsAsync() or ProviderSession::createTopicsAsync()");
    }
    TopicImpl status = topicManager.findStatus(correlator);
    assert(status != null);
    // Only the first subscribe count increment dispatches the created event followed by the
    // activated or deactivated event in one batch; later calls log a duplicate and still return
    // the same topic.
    if (status.incrementSubscribeCount() == 1) {
        ArrayList<EventImpl> batch = new ArrayList<EventImpl>(2);
        batch.add(AdminEventsUtil.createTopicStatusEvent(
                getSessionContext(),
                topicCreatedType,
                new CorrelationID(),
                correlator,
                topicName));
        batch.add(AdminEventsUtil.createTopicStatusEvent(
                getSessionContext(),
                status.isActive() ? topicActivatedType : topicDeactivatedType,
                new CorrelationID(),
                correlator,
                topicName));
        adminHandler.dispatch(EventFactory.createBatchEvent(
                Event.EventType.TOPIC_STATUS,
                batch));
    }
    else {
        getLogger().log(Level.WARNING,
            "Duplicate createTopic request for topic: " + status.getTopicName());
    }
    return status;
}

public boolean subscribeSync(String subject,
                             RequestContext handle,
                             final CorrelationID cid,
                             RequestOptions options)
    throws InterruptedException
{
    // Holds the outcome written by the listener; the release after the write and the acquire
    // before the read order the two across threads.
    final AtomicBoolean processResult = new AtomicBoolean(false);
    if (getState() != SessionStatus.SESSION_ESTABLISHED){
        throw new IllegalStateException("Session Not Started");
    }
    // The id is registered before the request is sent and removed in the listener, so a second
    // call with the same id while the first is pending fails here.
    int rc = correlations.add(cid, serviceManager.getRemovalListener());
    if (0 != rc) {
        throw new DuplicateCorrelationIDException
            ("Non unique correlation Id: " + cid);
    }

    final Semaphore sem = new Semaphore(0);
    ServiceRegistry.ServiceListener listener = new ServiceRegistry.ServiceListener() {
        @Override
        public void onServiceStatus(OperationResult result, RequestMessage service)
        {
            correlations.remove(cid);
            processResult.set(!result.isError());
            sem.release();
        }
    };

    serviceManager.subscribeWithParams(subject, handle, cid, options, listener);

    // Blocks with no timeout until onServiceStatus releases the single permit.
    sem.acquire();
    return processResult.get();
}

public void subscribeAsync(String subject,
                           RequestContext handle,
                           final CorrelationID cid,
                           RequestOptions options)
{
    // Same registration as subscribeSync, but the caller is not blocked, and the listener only
    // frees the correlation id.
    if (getState() != SessionStatus.SESSION_ESTABLISHED){
        throw new IllegalStateException("Session Not Started");
    }
    int rc = correlations.add(cid, serviceManager.getRemovalListener());
    if (0 != rc) {
        throw new DuplicateCorrelationIDException
            ("Non unique correlation Id: " + cid);
    }

    ServiceRegistry.ServiceListener listener = new ServiceRegistry.ServiceListener() {
        @Override
        public void onServiceStatus(OperationResult result, RequestMessage service)
        {
            correlations.remove(cid);
        }
    };

    serviceManager.subscribeWithParams(subject, handle, cid, options, listener);
}

/**
 * Publishes a {@link TopicMessageAppender} event: schema based events are
 * sent as requests, others as subscription data.
 */
public void publish(EventBase event) {
    if (event instanceof TopicMessageAppender) {
        TopicMessageAppender msg = (TopicMessageAppender) event;
        // The state check runs under the session's monitor; the send that follows does not.
        synchronized (this) {
            if (getState() != SessionStatus.SESSION_ESTABLISHED) {
                throw new IllegalStateException("Session Not Started");
            }
        }

        // Schema-based events go out as requests with a fresh correlation id and their own
        // BlockingEventQueue; for other events the channel's protocol mode chooses between the V3
        // publisher and the tick-buffer path of sendSubscriptionData.
        if (msg.isSchemaBased()) {
            RequestImpl request = msg.getRequest();
            if (null != request){
                sendRequest(request,
                            ((RequestMessage)request.service()).getRequestContext(),
                            new BlockingEventQueue(),
                            new CorrelationID(), null);
            }
        }
        else if (channel.getProtocolMode() == SessionPlatform.ProtocolMode.PROTOCOL_V3) {
            dataPublisher.publishEvents(msg);
        }
        else {
            sendSubscriptionData(msg);
        }
        return;
    }
    else
    {
        // Anything other than a TopicMessageAppender is rejected after a warning.
        getLogger().log(Level.WARNING,
                        "Attempted to publish non-publishable event");
        throw new IllegalArgumentException("event must be a PublishEvent");
    }
}

public void
    sendEvent(EventBase event, boolean last) {
    if (getState() != SessionStatus.SESSION_ESTABLISHED){
        throw new IllegalStateException("Session Not Started");
    }
    try {
        // The last flag is passed through; an IOException is logged and not rethrown.
        requestHandler.sendResponse2(event,last);
    } catch (IOException ex) {
        getLogger().log(Level.SEVERE,
            "Exception in sending response: ",
            ex);
    }
}

private void
    onSubscribe(SequenceList slist)
{
    // Each subscribed topic is found or created by its topic id, and a status event is dispatched
    // only when SubscriptionStatusUtil reports a change; locking the topic keeps that check and
    // the change together.
    for (TopicAttributes ops : slist.getItems()) {
        getLogger().info("Topic subscribed: " + ops.getTopic());
        long corrvalue = ops.getTopicId();
        assert(corrvalue != 0); // errorneous encoding

        TopicImpl status = topicManager
                .getOrCreateStatus(corrvalue, ops.getTopic());
        synchronized (status) {
            EventImpl event = SubscriptionStatusUtil
                    .subscribeEventIfNotSubscribed(status, ops.getTopic(),
                            getSessionContext());

            if(event != null) {
                adminHandler.dispatch(EventFactory.createSingleItemEvent(
                        Event.EventType.TOPIC_STATUS,
                        event));
            }
        }
    }
}

private void
    onResubscribe(SequenceAttribute rlist)
{
}

private void
    onUnsubscribe(EkListSequence ekslist)
{
    // Unknown topic ids are skipped with a warning; for known ones, the unsubscribe check and its
    // event happen under the topic's lock, as in onSubscribe.
    for (EkListItem ek : ekslist.getItems()) {
        Long correlator = ek.getTopicId();
        // find the TopicImpl object
        TopicImpl status = topicManager.findStatus(correlator);

        if (null == status) {
            getLogger().warning(
                "Received UNSUBSCRIBE request for unknown topicId "
                    + correlator + ", ignoring");
            continue;
        }

        getLogger().info("Topic unsubscribed: " + status.getTopicName());

        synchronized (status) {
            // mutate topic
            EventImpl event = SubscriptionStatusUtil.unsubscribeEventIfSubscribed(
                status, getSessionContext());
            if(event!=null) {
                adminHandler.dispatch(EventFactory.createSingleItemEvent(
                        Event.EventType.TOPIC_STATUS,
                        event));
            }
        }
    }
}

protected void
    onRecapRequest(ItemList rlist) {
    ArrayList<EventImpl> alertEvents = new ArrayList<EventImpl>();
    for (ElementItem item : rlist.getItems()) {
        Long correlator = item.getTopicId();
        TopicImpl status = topicManager.findStatus(correlator);

        if (null == status) {
            getLogger().warning(
                "Received RECAP request for unknown topicId " + correlator
                    + ", ignoring");
            continue;
        }

        // A fresh correlation id per recap is recorded against the topic; sendSubscriptionData
        // later accepts a 9999 entry only with this id and the same topic, then removes the
        // mapping.
        CorrelationID correlationId = new CorrelationID();
        topicsByCorrelationId.put(correlationId, status);

        EventImpl event =
                AdminEventsUtil.createTopicStatusEvent(
                        getSessionContext(),
                        topicRecapType,
                        correlationId,
                        correlator,
                        status.getTopicName());
        getLogger().info("Received Recap Request: " + status.getTopicName());
        assert(event.asElement() != null);
        alertEvents.add(event);
    }
    // All recap events for one request go out as a single TOPIC_STATUS batch, and nothing is
    // dispatched when every id was unknown.
    if (alertEvents.size() > 0) {
        adminHandler.dispatch(EventFactory.createBatchEvent(
                Event.EventType.TOPIC_STATUS,
                alertEvents));
    }
}

protected void
    onDeactivate(ListAttributes tlist) {
    ArrayList<EventImpl> batch = new ArrayList<EventImpl>();

    for (ElementItem child : tlist.getChildren()) {
        final long correlator = child.getTopicId();
        TopicImpl status = topicManager.findStatus(correlator);

        if (null == status) {
            getLogger().warning("Received DEACTIVATE request for unknown topicId " + correlator+ ", ignoring");
            continue;
        }

        // The topic is deactivated even without subscribers, so sendSubscriptionData skips it
        // either way; only the event depends on there being subscribers.
        status.setActive(false);
        getLogger().info("Deactivated Topic: " + status.getTopicName());

        if (status.hasSubscribers()) {
            batch.add(AdminEventsUtil.createTopicStatusEvent(
                    getSessionContext(),
                    topicDeactivatedType,
                    new CorrelationID(),
                    Long.valueOf(correlator),
                    status.getTopicName()));
        }
    }

    if (batch.size() > 0) {
        adminHandler.dispatch(EventFactory.createBatchEvent(
                Event.EventType.TOPIC_STATUS,
                batch));
    }
}

protected void
    onActivate(ListContainer tlist) {
    ArrayList<EventImpl> batch = new ArrayList<EventImpl>();
    for (TopicState record : tlist.getElements()) {
        Long correlator = record.getTopicId();
        // find the TopicImpl object
        TopicImpl status = topicManager.findStatus(correlator);

        if (null == status) {
            getLogger().warning(
                "Received ACTIVATE request for unknown topicId " + correlator
                    + ", ignoring");
            continue;
        }

        getLogger().info("Activated Topic: " + status.getTopicName());

        // A reported last tick sequence replaces the topic's counter unless the topic is
        // restricted, and this happens before the topic is marked active, so publishing resumes
        // from the new number.
        if (record.getLastTickSequence() != null) {
            if (!status.isRestricted()) {
                status.swapSequenceNumber(record.getLastTickSequence());
            }
        }

        status.setActive(true);

        // As in onDeactivate, the event is batched only for topics with subscribers.
        if (status.hasSubscribers()) {
            batch.add(AdminEventsUtil.createTopicStatusEvent(
                    getSessionContext(),
                    topicActivatedType,
                    new CorrelationID(),
                    Long.valueOf(correlator),
                    status.getTopicName()));
        }
    }
    if (batch.size() > 0) {
        adminHandler.dispatch(EventFactory.createBatchEvent(
                Event.EventType.TOPIC_STATUS,
                batch));
    }
}

/**
 * Blocking resolution without creation.
 */
public void resolveTopics(TopicListImpl entries,
                         ServiceRegistrationMode groupCreationMode,
                         RequestContext handle)
    throws InterruptedException
{
    resolveTopicsWait(entries, groupCreationMode, false, handle);
}

public void resolveTopicsWait(final TopicListImpl entries,
                             ServiceRegistrationMode groupCreationMode,
                             boolean create,
                             RequestContext handle)
    throws InterruptedException
{
    // Starts with no permits; each completed entry frees its correlation id and releases one
    // permit.
    final Semaphore sem = new Semaphore(0);
    EntryCompletionCallback callback = new EntryCompletionCallback()
    {
        @Override
        public void onEntryComplete(int entryIndex)
        {
            correlations.remove(entries.getCorrelationIdAt(entryIndex));
            sem.release();
        }
    };

    // Releases that arrive on other threads before the acquire below are kept by the semaphore, so
    // none is lost.
    resolveTopicsWithCallback(entries, groupCreationMode, create, handle,
        callback);
    int n = entries.size();
    // Waits for one release per entry: with three entries it returns after the third completion,
    // and with none it returns at once.
    sem.acquire(n);
}

public void createTopicsWait(TopicListImpl entries,
                          ServiceRegistrationMode groupCreationMode,
                          RequestContext handle)
    throws InterruptedException
{
    resolveTopicsWait(entries, groupCreationMode, true, handle);
}

public void createTopics(TopicListImpl entries,
                          ServiceRegistrationMode groupCreationMode,
                          RequestContext handle)
{
    // Non-blocking creation: it returns without waiting for the entries to complete.
    resolveTopicsAsync(entries, groupCreationMode, true, handle);
}

public void resolveTopicsAsync(final TopicListImpl entries,
                             ServiceRegistrationMode groupCreationMode,
                             boolean create,
                             RequestContext handle)
{
    // Completion only frees each entry's correlation id; results reach the caller through
    // dispatched events.
    EntryCompletionCallback callback = new EntryCompletionCallback()
    {
        @Override
        public void onEntryComplete(int entryIndex)
        {
            correlations.remove(entries.getCorrelationIdAt(entryIndex));
        }
    };
    resolveTopicsWithCallback(entries, groupCreationMode, create, handle,
        callback);
}

/**
 * Second stage for entries that were resolved without a topic id: records each entry's outcome in
 * the caller's list, dispatches its resolution event and, when creating, the topic status events.
 */
static final class ResolutionStatusCallback
    implements SubscriptionManager3.TopicEventCallback
{
    private TopicListImpl entries = null;
    /**
     * The subset of entries sent to the second stage; entryIndex values passed to onTopicEvent
     * index this list, not entries.
     */
    ArrayList<TopicEntry> pendingEntries = null;
    private boolean create = false;
    /**
     * False suppresses the activated or deactivated status event; the six-argument constructor
     * sets it to true.
     */
    private boolean notifyTopicStatus = true;
    private SchemaDefinitions topicCreator = null;
    private MessageListener eventDispatcher = null;
    private EntryCompletionCallback completionCallback = null;

    public ResolutionStatusCallback(TopicListImpl entries,
                                    ArrayList<TopicEntry> pendingEntries,
                                    boolean create,
                                    SchemaDefinitions topicCreator,
                                    MessageListener eventDispatcher,
                                    EntryCompletionCallback completionCallback)
    {
        this(entries, pendingEntries, create, true, topicCreator, eventDispatcher,
            completionCallback);
    }

    public ResolutionStatusCallback(TopicListImpl entries,
                                    ArrayList<TopicEntry> pendingEntries,
                                    boolean create,
                                    boolean notifyTopicStatus,
                                    SchemaDefinitions topicCreator,
                                    MessageListener eventDispatcher,
                                    EntryCompletionCallback completionCallback)
    {
        this.notifyTopicStatus = notifyTopicStatus;
        this.entries = entries;
        this.pendingEntries = pendingEntries;
        this.create = create;
        this.topicCreator = topicCreator;
        this.eventDispatcher = eventDispatcher;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onTopicEvent(int entryIndex, OperationResult result,
        EventImpl event, TopicImpl status, Integer subscriptionCount)
    {
        // entryIndex is an index into pendingEntries; the position in
        // entries is looked up by correlation id.
        assert(entryIndex >= 0 && entryIndex < pendingEntries.size());
        // The position in entries is recovered from the correlation id, so the completion callback
        // receives the caller's index.
        TopicEntry pendingEntry = pendingEntries.get(entryIndex);
        int eidx = entries.getIndex(pendingEntry.getCorrelationId());
        TopicListImpl.TopicEntry entry =
            (TopicListImpl.TopicEntry)entries.getEntries().get(eidx);

        if (!result.isError())
        {
            // On success, status must be non-null; its topic id becomes the entry's id and the
            // sequence number of the stored topic event.
            long tid = status.getTopicId();
            pendingEntry.setTopicId(tid);
            pendingEntry.getTopicEvent().setSequenceNumber(tid);
            if (create) {
                entry.setStatus(TopicList.Status.CREATED.ordinal());
                entry.setResolution(event);
            }
            else
            {
                entry.setStatus(ResolutionList.Status.RESOLVED.ordinal());
                pendingEntry.getTopicEvent().setSequenceNumber(status.getTopicId());
                entry.setResolution(pendingEntry.getTopicEvent());
            }
        }
        else
        {
            // On failure, a creation keeps the event it was given, while a plain resolution gets a
            // newly built resolution failure event with code -1, which also replaces the stored
            // topic event.
            if (create) {
                entry.setStatus(TopicList.Status.FAILURE.ordinal());
                entry.setResolution(event);
            }
            else
            {
                entry.setStatus(ResolutionList
                    .Status.RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED
                    .ordinal());
                EventImpl failureEvent =
                        AdminEventsUtil.createResolutionFailureEvent(topicCreator,
                                pendingEntry.getCorrelationId(),
                                new OperationResult(
                                        -1,
                                        "Resolution Failure due to Create Topic Failure",
                                        "ProviderSession", "UNCLASSIFIED", null));
                pendingEntry.setTopicEvent(failureEvent);
                entry.setResolution(failureEvent);
            }
        }

        // The stored topic event, possibly the failure event just set, is dispatched as its own
        // RESOLUTION_STATUS event for every entry.
        EventImpl resolutionEvent = pendingEntry.getTopicEvent();
        EventBase atom =
                EventFactory.createSingleItemEvent(
                        Event.EventType.RESOLUTION_STATUS,
                        resolutionEvent);
        eventDispatcher.dispatch(atom);
        // Creation also dispatches a TOPIC_STATUS batch holding the given event, plus the
        // activation state when this is the topic's first subscription and notification is on.
        if (create) {
            // Only the first subscription of the topic reports its
            // activation state.
            ArrayList<EventImpl> batch = new ArrayList<EventImpl>();
            batch.add(event);
            if (null != status) {
                if (status.incrementSubscribeCount() == 1) {
                    if (notifyTopicStatus) {
                        batch.add(AdminEventsUtil.createTopicStatusEvent(
                                topicCreator,
                                (status.isActive() ? topicActivatedType
                                        : topicDeactivatedType),
                                pendingEntry.getCorrelationId(),
                                Long.valueOf(status.getTopicId()),
                                pendingEntry.getTopic()));
                    }
                }
            }
            EventBase batchAtom = EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS, batch);
            eventDispatcher.dispatch(batchAtom);
        }
        // Reported last, after every event for the entry has been dispatched.
        if (null != completionCallback) {
            completionCallback.onEntryComplete(eidx);
        }
    }

}

static final class TopicResolutionCallback
    implements SubscriptionManager3.TopicEntryCallback
{
    /**
     * Counts results; the thread whose increment reaches entries.size() is the only one that
     * processes the full set.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * A Vector, so adds from concurrent onEntry calls are synchronized.
     */
    private Vector<TopicEntry> results = new Vector<TopicEntry>();
    private boolean create = false;
    private boolean resolveOnly = false;
    private TopicListImpl entries = null;
    private RequestContext authority = null;
    private SchemaDefinitions topicCreator = null;
    private MessageListener eventDispatcher = null;
    private ServiceRegistry subscriptionService = null;
    private SubscriptionManager3 topicManager = null;
    private SessionPlatform platform = null;
    private static Logger logger = LoggerFactory
                    .getLogger("TopicResolutionToCreationCallback");
    private EntryCompletionCallback completionCallback = null;

    public TopicResolutionCallback(TopicListImpl entries,
        boolean create, boolean resolveOnly,
        RequestContext authority, SchemaDefinitions topicCreator,
        MessageListener eventDispatcher,
        ServiceRegistry subscriptionService, SubscriptionManager3 topicManager,
        SessionPlatform platform, EntryCompletionCallback completionCallback)
    {
        // resolveOnly ends up as create or resolveOnly: create false keeps the argument's value,
        // and create true forces it to true. So every creation, and a resolution in compat mode,
        // sends resolved entries without a topic id on to the second stage.
        this.create = create;
        this.resolveOnly = create;
        if (!create || resolveOnly) {
            this.resolveOnly = resolveOnly;
        }
        this.entries = entries;
        this.authority = authority;
        this.topicCreator = topicCreator;
        this.eventDispatcher = eventDispatcher;
        this.subscriptionService = subscriptionService ;
        this.topicManager = topicManager;
        this.platform = platform;
        this.completionCallback = completionCallback;
    }

    @Override
    public void onEntry(TopicEntry result)
    {
        assert(result.getStatus() != ResolutionList.Status.UNRESOLVED);
        results.add(result);
        // Returns until the last entry arrives; with three entries, only the third call continues.
        if (pendingCount.addAndGet(1) != entries.size()) {
            return;
        }

        // All entries are resolved: dispatch the results and start the
        // creation of the topics still without a topic id.
        {
            assert(results.size() == entries.size());
            // pendingResults feeds the second stage; alertEvents and topicCreationEvents collect
            // the two batches dispatched below.
            ArrayList<TopicEntry> pendingResults = new ArrayList<TopicEntry>();
            ArrayList<EventImpl> alertEvents = new ArrayList<EventImpl>();
            EventImpl event = null;
            ArrayList<EventImpl> topicCreationEvents = new ArrayList<EventImpl>();
            for (int i = 0; i < results.size(); ++i) {
                TopicEntry entry = results.get(i);

                // In resolveOnly mode, a resolved entry without a topic id is held back for the
                // second stage, with its registered service looked up from the service part of its
                // topic name.
                if (resolveOnly && (entry.getStatus() ==
                    ResolutionList.Status.RESOLVED) && (entry.getTopicId() == null))
                {
                    String service =
                            TopicNameParser.getServiceName(entry.getTopic());
                    RequestMessage regdService =
                            subscriptionService.getServiceByName(service);
                    assert(null != regdService);
                    entry.setService(regdService);
                    pendingResults.add(entry);
                }
                else
                {
                    event = entry.getTopicEvent();
                    int status = entry.getStatus().ordinal();

                    // When creating, an entry that has no topic id and did not resolve becomes a
                    // FAILURE with a create failure event, which is also queued for the
                    // TOPIC_STATUS batch.
                    if (create && (entry.getTopicId() == null)
                        && (entry.getStatus() != ResolutionList.Status.RESOLVED))
                    {
                        status = com.zentaro.blpapi.TopicList.Status.FAILURE.ordinal();
                        event =
                                AdminEventsUtil.createTopicCreateFailureEvent(
                                        topicCreator,
                                        entry.getCorrelationId(),
                                        entry.getTopic(),
                                        new OperationResult(
                                                -1,
                                                "Create Topic Failure due to Resolution Failure ",
                                                "ProviderSession",
                                                "UNCLASSIFIED", null));
                        topicCreationEvents.add(event);
                    }
                    // The entry is finalized in the caller's list by correlation id, and its
                    // completion is reported right away, before the batches below are dispatched.
                    entries.updateEntryById(entry.getCorrelationId(), status, event);

                   // The event collected here is the entry's own topic event, not the create
                   // failure event built above.
                   alertEvents.add(entry.getTopicEvent());

                   if (null != completionCallback) {
                        completionCallback.onEntryComplete(entries.getIndex(entry.getCorrelationId()));
                    }
                }
            }
            {
                // Resolution events go out in one batch before the topic creation failures.
                if (!alertEvents.isEmpty()) {
                    EventBase atom =
                            EventFactory.createBatchEvent(
                                    Event.EventType.RESOLUTION_STATUS,
                                    alertEvents);

                    eventDispatcher.dispatch(atom);
                }
                if (!topicCreationEvents.isEmpty()) {
                    EventBase atom =
                            EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS,
                                topicCreationEvents);

                    eventDispatcher.dispatch(atom);
                }
            }
            // With no entries held back, the work is done; the rest only starts the second stage.
            if (pendingResults.isEmpty())
                return;
            if (logger.isLoggable(Level.FINER)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Starting create Topics for: ");
                for (TopicEntry e : pendingResults) {
                    sb.append(e.toString()).append(", ");
                }
                // Drops the trailing comma and space; the list is non-empty here because of the
                // return above.
                sb.delete(sb.length() - 2, sb.length());
                logger.finer(sb.toString());
            }

            // A missing platform or protocol V2 uses resubscribe with topic status notifications,
            // V3 uses unsubscribe with them turned off, and any other mode only logs a warning.
            if ((platform == null)
                || (platform.getProtocolMode() ==
                    SessionPlatform.ProtocolMode.PROTOCOL_V2))
            {
                topicManager.resubscribe(pendingResults,
                    authority,
                    new ResolutionStatusCallback(
                                                 entries,
                                                 pendingResults,
                                                 create, topicCreator,
                                                 eventDispatcher, completionCallback));
            }
            else if (platform.getProtocolMode() ==
                        SessionPlatform.ProtocolMode.PROTOCOL_V3) {

                topicManager.unsubscribe(pendingResults,
                    authority, new ResolutionStatusCallback(
                            entries,
                            pendingResults,
                            create,
                            false, /* No TopicCreatedStatusEvents */
                            topicCreator,
                            eventDispatcher,
                            completionCallback));
            }
            else
                logger.warning("Platform mode is incorrect.");
        }
    }

}

/**
 * Resolves, or creates when {@code create} is set, the topics of
 * {@code entries} and reports each completed entry to {@code callback}.
 *
 * @param entries topics to be resolved.
 * @param groupCreationMode allows for automatic service registration or not.
 * @param create whether the topics are to be created.
 * @param handle context of the request.
 * @param callback notified for each completed entry.
 */
public void resolveTopicsWithCallback(final TopicListImpl entries,
                                     ServiceRegistrationMode groupCreationMode,
                                     boolean create,
                                     RequestContext handle,
                                     EntryCompletionCallback callback)
{
    if (getState() != SessionStatus.SESSION_ESTABLISHED) {
        throw new IllegalStateException("Session Not Started");
    }

    // The compat33x session option becomes the tracker's resolveOnly flag.
    final TopicResolutionCallback tracker =
            new TopicResolutionCallback(
                    entries,
                    create,
                    sessionOptions.getCompat33x(),
                    handle,
                    getSessionContext(),
                    adminHandler, serviceManager, topicManager,
                    channel, callback);

    // reserve correlation ids
    for (TopicListImpl.TopicEntry e: entries.getEntries()) {
        // Each entry's correlation id is reserved before any subscribe is sent; a duplicate throws
        // before anything goes out.
        CorrelationID correlator = e.getCorrelationId();
        int status = correlations.add(correlator, e.getTopic());
        if (0 != status) {
            throw new DuplicateCorrelationIDException(
                "Non unique correlation Id: " + correlator);
        }
    }

    // tracker receives the per-entry results; the boolean is true only for AUTO_REGISTER_SERVICES.
    topicManager.subscribe(
            entries,
            (groupCreationMode == ServiceRegistrationMode.AUTO_REGISTER_SERVICES),
            handle, tracker);
    return;
}

/**
 * Registers a {@link SessionStartListener} with the topic manager.
 */
@Override
protected void
    markReady()
{
    // The same object is registered as both the topic status callback and the startable, so
    // start() replays whatever onTopicStatus collected before it ran.
    SessionStartListener startTask = new SessionStartListener();
    topicManager.registerListener(startTask, startTask);
}

/** Topics by the correlation id of their recap request. */
private ConcurrentHashMap<CorrelationID, TopicImpl> topicsByCorrelationId;

/** Topic manager which manages topics and their state. */
private SubscriptionManager3 topicManager;

/**
 * Handles resolve, service and cancel requests from the channel and sends the responses given to
 * sendEvent.
 */
private RequestHandler requestHandler;

/** Tick buffer */
private final TickBufferCache tickBuffer;

/**
 * Topic lookup shared with dataPublisher.
 */
private final TopicRegistry topicStore;

/**
 * Either the caller's cache or a DeferredRequestManager; registered as a service listener in the
 * constructor.
 */
private final DataCache dataCache;

/**
 * Publishes the subscription data.
 */
private final SubscriptionManager dataPublisher;

/**
 * One reusable sequence list per publishing thread, used only by sendSubscriptionData.
 */
private final ThreadLocal<TickBufferCache.TopicSeqList> threadLocalBuffers
    = new ThreadLocal<TickBufferCache.TopicSeqList>();

/** Callback notified when an entry of a topic list is complete. **/
public static interface EntryCompletionCallback {
    /**
     * pos is the entry's index in the caller's topic list.
     */
    void onEntryComplete(int pos);
}

/**
 * These names are compared with == in getTopicFromMessage and createTopic, which relies on
 * Name.getName returning one instance per string.
 */
private static final Name resolutionSuccessType =
        Name.getName("ResolutionSuccess");
private static final Name resolvedTopicElement =
        Name.getName("resolvedTopic");
private static final Name topicElement =
        Name.getName("topic");
private static final Name topicRecapType =
        Name.getName("TopicRecap");
private static final Name topicSubscribedType =
        Name.getName("TopicSubscribed");
private static final Name topicUnsubscribedType =
        Name.getName("TopicUnsubscribed");
private static final Name topicCreatedType =
        Name.getName("TopicCreated");
private static final Name topicActivatedType =
        Name.getName("TopicActivated");
private static final Name topicDeactivatedType =
        Name.getName("TopicDeactivated");
} // ProviderSessionImpl
