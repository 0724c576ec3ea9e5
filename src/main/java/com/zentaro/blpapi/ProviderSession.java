package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventBase;
import com.zentaro.blpapi.impl.EventImpl;
import com.zentaro.blpapi.impl.ProviderSessionImpl;
import com.zentaro.blpapi.impl.RequestContext;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;
import com.zentaro.blpapi.impl.ThreadPoolEventDispatcher;

/**
 * A session that provides services: it registers them, creates and resolves their topics,
 * publishes on those topics and answers the requests sent to them.
 */
public class ProviderSession extends AbstractSession {

    /**
     * Whether resolving or creating topics registers their services when they are not yet
     * registered. Wraps ProviderSessionImpl.ServiceRegistrationMode, as StopOption wraps
     * SessionImpl.StopOption.
     */
    public enum ResolveMode {
        /**
         * Each constant carries the impl mode that resolve and createTopics hand on.
         */
        DONT_REGISTER_SERVICES(ProviderSessionImpl.ServiceRegistrationMode.DONT_REGISTER_SERVICES),
        AUTO_REGISTER_SERVICES(ProviderSessionImpl.ServiceRegistrationMode.AUTO_REGISTER_SERVICES);

        private final ProviderSessionImpl.ServiceRegistrationMode internalMode;

        ResolveMode(ProviderSessionImpl.ServiceRegistrationMode internalMode) {
            this.internalMode = internalMode;
        }
    }

    private ProviderSessionImpl impl;

    /**
     * No options, no dispatcher and no handler.
     */
    public ProviderSession() {
        // false tells initSession that no handler will be installed.
        initSession(null, null, false);
    }

    public ProviderSession(SessionOptions sessionOptions) {
        initSession(sessionOptions, null, false);
    }

    public ProviderSession(SessionOptions sessionOptions, final ProviderEventHandler eventHandler) {
        this(sessionOptions, eventHandler, null);
    }

    public ProviderSession(SessionOptions sessionOptions,
            final ProviderEventHandler eventHandler, EventDispatcher eventDispatcher)
    {
        // As in Session: the adapter is installed only after initSession has returned.
        initSession(sessionOptions, eventDispatcher, eventHandler != null);
        if (eventHandler != null) {
            // The adapter passes on this ProviderSession, which the impl layer's callback does not
            // receive.
            setAllEventHandlers(new SessionImpl.EventHandler() {

                public void processEvent(Event event) {
                    eventHandler.processEvent(event, ProviderSession.this);
                }
            });
        }
    }

    @Override
    protected void initSessionImpl(SessionParameters sessionParameters,
            SessionImpl.EventHandler seh, ThreadPoolEventDispatcher eventDispatcher)
    {
        // Runs during initSession; only from here on is impl non-null.
        impl = new ProviderSessionImpl(sessionParameters, seh, eventDispatcher);
    }

    public boolean registerService(String serviceName) throws InterruptedException {
        return registerService(serviceName, null, null);
    }

    public boolean registerService(String serviceName, Identity identity)
        throws InterruptedException
    {
        return registerService(serviceName, identity, null);
    }

    /**
     * Blocks until the service is registered or its registration failed; true means registered.
     * A null options argument registers with the default priority and group.
     */
    public boolean registerService(String serviceName, Identity identity,
            ServiceRegistrationOptions options) throws InterruptedException
    {
        // Each synchronous registration gets a fresh id. A null identity passes the RequestContext
        // cast; an Identity not made by the library throws ClassCastException.
        return impl.subscribeSync(serviceName, (RequestContext)identity, new CorrelationID(),
                null != options ? options.getImpl() : null);
    }

    public CorrelationID registerServiceAsync(String serviceName, Identity identity,
            CorrelationID correlationId)
    {
        // Delegates with null options, meaning the default priority and group.
        return registerServiceAsync(serviceName, identity, correlationId, null);
    }

    /**
     * The outcome arrives as a SERVICE_STATUS event carrying the returned id; a null id is
     * replaced with a fresh one.
     */
    public CorrelationID registerServiceAsync(String serviceName, Identity identity,
            CorrelationID correlationId, ServiceRegistrationOptions options)
    {
        if (null == correlationId) {
            correlationId = new CorrelationID();
        }
        impl.subscribeAsync(serviceName, (RequestContext)identity, correlationId,
                null != options ? options.getImpl() : null);
        return correlationId;
    }

    /**
     * Blocks until every entry of the list is resolved or has failed; the statuses and messages
     * are then in the list.
     */
    public void resolve(ResolutionList resolutionList, ResolveMode resolveMode, Identity identity)
        throws InterruptedException
    {
        impl.resolveTopics(resolutionList.getImpl(), resolveMode.internalMode,
                (RequestContext)identity);
    }

    public void resolveAsync(ResolutionList resolutionList, ResolveMode resolveMode,
            Identity identity)
    {
        // Unlike resolve, returns without waiting for the entries to resolve.
        impl.resolveTopicsAsync(resolutionList.getImpl(), resolveMode.internalMode, false,
                (RequestContext)identity);
    }

    /**
     * Blocks until every topic of the list is created or has failed; the statuses and messages
     * are then in the list.
     */
    public void createTopics(TopicList topicList, ResolveMode resolveMode, Identity identity)
        throws InterruptedException
    {
        // createTopicsWait blocks. createTopicsAsync below calls the impl's non-waiting
        // createTopics instead.
        impl.createTopicsWait(topicList.getImpl(), resolveMode.internalMode,
                (RequestContext)identity);
    }

    public void createTopicsAsync(TopicList topicList, ResolveMode resolveMode, Identity identity) {
        impl.createTopics(topicList.getImpl(), resolveMode.internalMode,
                (RequestContext)identity);
    }

    /**
     * The topic a message refers to, or null when that topic has no subscribers. The
     * message must be the library's own, or the cast throws ClassCastException.
     */
    public Topic getTopic(Message message) {
        return impl.getTopicFromMessage((EventImpl)message);
    }

    /**
     * The topic of a TopicSubscribed, TopicUnsubscribed, TopicRecap or ResolutionSuccess message.
     */
    public Topic createTopic(Message message) {
        return impl.createTopic((EventImpl)message);
    }

    /**
     * The event must come from Service.createPublishEvent() or createAdminEvent().
     */
    public void publish(Event event) {
        // An event not made by the library throws ClassCastException at the EventBase cast.
        impl.publish((EventBase)event);
    }

    /**
     * The event must come from Service.createResponseEvent(); a partial response is followed by
     * more responses to the same request.
     */
    public void sendResponse(Event event, boolean isPartialResponse) {
        // As with publish, a foreign event fails the EventBase cast.
        impl.sendEvent((EventBase)event, isPartialResponse);
    }

    /**
     * Returns null until initSessionImpl has run.
     */
    @Override
    protected SessionImpl getImplSession() {
        return impl;
    }
}
