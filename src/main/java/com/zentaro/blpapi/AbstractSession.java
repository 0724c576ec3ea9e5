/*
 * Public session API that forwards every operation to the SessionImpl supplied by a subclass
 * through getImplSession(), converting public types (StopOption, EventQueue, Request, Identity)
 * into their internal forms on the way. Where a caller passes a null CorrelationID, the code makes
 * a new one and returns the id it used. It also keeps one handler slot per event type, and
 * initSession builds a single async handler that reads those slots for each event before passing
 * options, handler and dispatcher to the subclass's initSessionImpl.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.ThreadPoolEventDispatcher;
import com.zentaro.blpapi.impl.RequestContext;
import com.zentaro.blpapi.impl.RequestImpl;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractSession {
    /**
     * Wraps an internal stop option; the private constructor means instances are made only inside
     * AbstractSession, here the SYNC and ASYNC fields, and stop(StopOption) unwraps
     * internalOption.
     */
    public static class StopOption {
        private final SessionImpl.StopOption internalOption;
        private StopOption(SessionImpl.StopOption internalOption) {
            this.internalOption = internalOption;
        }
        
        @Override
        public String toString() {
            return internalOption.toString();
        }
        
        public int intValue() {
            return internalOption.intValue();
        }

        /**
         * Plain int constants named after the two options; intValue() reads the wrapped internal
         * option rather than these fields.
         */
        public static class Constants {
            public static final int SYNC            = 0;
            public static final int ASYNC           = 1;
        }
        public static final StopOption SYNC   = new StopOption(SessionImpl.StopOption.SYNC);
        public static final StopOption ASYNC  = new StopOption(SessionImpl.StopOption.ASYNC);
    }
    
    /**
     * One AtomicReference slot per event type, indexed by Event.EventType.index(); the list is
     * filled once in the constructor and never resized, while the references inside are written by
     * setEventHandler and setAllEventHandlers and read by the async handler built in initSession.
     */
    private final ArrayList<AtomicReference<SessionImpl.EventHandler>> eventHandlers =
        new ArrayList<AtomicReference<SessionImpl.EventHandler>>();
    
    /**
     * Every public operation goes through this; subclasses supply the SessionImpl that does the
     * work.
     */
    abstract protected SessionImpl getImplSession();
    
    protected AbstractSession() {
        // Slots start out holding null, so until setAllEventHandlers runs, setEventHandler rejects
        // every event type as belonging to a synchronous session.
        for (int i = 0; i < Event.EventType.count(); ++i) {
            eventHandlers.add(new AtomicReference<SessionImpl.EventHandler>());
        }
    }

    public boolean start() throws IOException, InterruptedException {
        return getImplSession().start();
    }

    public void startAsync() throws IOException {
        getImplSession().startAsync();
    }

    /**
     * The no-argument stop uses StopOption.SYNC.
     */
    public void stop() throws InterruptedException {
        stop(StopOption.SYNC);
    }
    
    public void stop(StopOption option) throws InterruptedException {
        getImplSession().stop(option.internalOption);
    }
    
    public Event nextEvent() throws InterruptedException {
        return getImplSession().nextEvent();
    }

    public Event nextEvent(long timeoutMillis) throws InterruptedException {
        return getImplSession().nextEvent(timeoutMillis);
    }
    
    public Event tryNextEvent() {
        return getImplSession().tryNextEvent();
    }

    /**
     * Creates a fresh CorrelationID, passes it along with the request and returns it to the
     * caller.
     */
    public CorrelationID openServiceAsync(String serviceName)
            throws IOException {
        CorrelationID cid = new CorrelationID();
        getImplSession().openServiceAsync(serviceName, cid);
        return cid;
    }

    public void openServiceAsync(String serviceName, CorrelationID correlationId)
            throws IOException {
        getImplSession().openServiceAsync(serviceName, correlationId);
    }

    /**
     * Uses a CorrelationID the caller never sees and reports only whether the implementation
     * returned a non-null Service.
     */
    public boolean openService(String serviceName)
            throws InterruptedException, IOException {
        CorrelationID cid = new CorrelationID();
        Service s = getImplSession().openService(serviceName, cid);
        return s != null;
    }

    public Service getService(String serviceName) {
        return getImplSession().getService(serviceName);
    }

    /**
     * Every sendAuthorizationRequest overload, including the UserHandle ones that only cast to
     * Identity, ends up in the five-argument Identity version, with null for any missing event
     * queue or auth schemes.
     */
    public CorrelationID sendAuthorizationRequest(Request request, Identity identity, CorrelationID correlationId)
            throws IOException {
        return sendAuthorizationRequest(request, identity, null, correlationId, null);
    }

    public CorrelationID sendAuthorizationRequest(Request request, UserHandle identity, CorrelationID correlationId)
            throws IOException {
        return sendAuthorizationRequest(request, (Identity)identity, correlationId);
    }

    public CorrelationID sendAuthorizationRequest(Request request, Identity identity, CorrelationID correlationId, String authSchemes)
            throws IOException {
        return sendAuthorizationRequest(request, identity, null, correlationId, authSchemes);
    }

    public CorrelationID sendAuthorizationRequest(Request request, UserHandle identity, CorrelationID correlationId, String authSchemes)
            throws IOException {
        return sendAuthorizationRequest(request, (Identity)identity, correlationId, authSchemes);
    }

    public CorrelationID sendAuthorizationRequest(Request request, Identity identity, EventQueue eventQueue,
                                                  CorrelationID correlationId)
            throws IOException {
        return sendAuthorizationRequest(request, identity, eventQueue, correlationId, null);
    }

    public CorrelationID sendAuthorizationRequest(Request request, UserHandle identity, EventQueue eventQueue,
                                                  CorrelationID correlationId)
            throws IOException {
        return sendAuthorizationRequest(request, (Identity)identity, eventQueue, correlationId);
    }

    public CorrelationID sendAuthorizationRequest(Request request, Identity identity, EventQueue eventQueue,
                                                  CorrelationID correlationId, String authSchemes)
            throws IOException {
        // A null id is replaced by a new one and the id actually used is returned, so callers may
        // pass null and still learn it.
        if (correlationId == null) {
            correlationId = new CorrelationID();
        }

        // The casts expect request and identity to be RequestImpl and RequestContext instances;
        // any other implementation throws ClassCastException here. A null queue is forwarded as
        // null rather than unwrapped.
        getImplSession().sendAuthorizationRequest((RequestImpl)request, (RequestContext)identity,
            eventQueue != null ? eventQueue.getImpl() : null, correlationId, authSchemes);

        return correlationId;
    }

    public CorrelationID sendAuthorizationRequest(Request request, UserHandle identity, EventQueue eventQueue,
                                                  CorrelationID correlationId, String authSchemes)
            throws IOException {
        return sendAuthorizationRequest(request, (Identity)identity, eventQueue, correlationId, authSchemes);
    }

    /**
     * The overloads without a label, for a single id or a list, pass null as the request label.
     */
    public void cancel(CorrelationID correlationId) {
        getImplSession().cancel(correlationId, null);
    }

    public void cancel(CorrelationID correlationId, String requestLabel) {
        getImplSession().cancel(correlationId, requestLabel);
    }

    public void cancel(List<CorrelationID> correlationId) {
        getImplSession().cancel(correlationId, null);
    }

    public void cancel(List<CorrelationID> correlationId, String requestLabel) {
        getImplSession().cancel(correlationId, requestLabel);
    }

    /**
     * The returned Identity is whatever the implementation's getSubscriptionSettings yields;
     * createUserHandle casts that same object to UserHandle.
     */
    public Identity createIdentity() {
        return getImplSession().getSubscriptionSettings();
    }

    public UserHandle createUserHandle() {
        return (UserHandle)createIdentity();
    }

    /**
     * A null id becomes a new CorrelationID and a null queue is forwarded as null; the shorter
     * overloads below pass null for the missing arguments.
     */
    public CorrelationID generateToken(CorrelationID correlationId, EventQueue eventQueue)
            throws IOException, InterruptedException {
        if (correlationId == null) {
            correlationId = new CorrelationID();
        }

        getImplSession().generateToken(correlationId, eventQueue != null ? eventQueue.getImpl() : null);

        return correlationId;
    }

    public CorrelationID generateToken(CorrelationID correlationId) throws IOException, InterruptedException {
        return generateToken(correlationId, null);
    }

    public CorrelationID generateToken() throws IOException, InterruptedException {
        return generateToken(null, null);
    }
    
    // Only sessions created with an asynchronous handler have slots filled in, so a null slot means synchronous
    protected void setEventHandler(SessionImpl.EventHandler handler, Event.EventType eventType) {
        assert(handler != null);
        // The null check and the replacement run under one lock on the list, so two
        // setEventHandler calls can't interleave between test and set.
        synchronized (eventHandlers) {
            if (eventHandlers.get(eventType.index()).get() == null) {
                throw new IllegalArgumentException("Event handler can't be set on a synchronous session");
            }
            else {
                eventHandlers.get(eventType.index()).set(handler);
            }
        }
    }
    
    /**
     * Writes the same handler into every slot; afterwards setEventHandler can replace the handler
     * for single event types.
     */
    protected void setAllEventHandlers(SessionImpl.EventHandler handler) {
        for (int i = 0; i < eventHandlers.size(); ++i) {
            eventHandlers.get(i).set(handler);
        }
    }
    
    protected void initSession(SessionOptions options, EventDispatcher eventDispatcher, boolean isAsync) {
        // Null options fall back to a default-constructed SessionOptions.
        if (options == null) {
            options = new SessionOptions();
        }
        
        // The handler stays null for a synchronous session and is passed to initSessionImpl as
        // null.
        SessionImpl.EventHandler handler = null;
        if (isAsync) {
            // Dispatches each event to the handler registered for its event type
            handler = new SessionImpl.EventHandler() {
                public void processEvent(Event event) {
                    // The slot is read for each event, so a handler set later through
                    // setEventHandler applies to subsequent events without rebuilding this
                    // dispatcher; the assert expects the slot to have been filled first.
                    SessionImpl.EventHandler handler = eventHandlers.get(event.eventType().index()).get();
                    assert(handler != null);
                    handler.processEvent(event);
                }
            };
        }

        ThreadPoolEventDispatcher implDispatcher = null;
        // A null EventDispatcher is forwarded as a null ThreadPoolEventDispatcher.
        if (eventDispatcher != null) {
            implDispatcher = eventDispatcher.getImpl();
        }
        
        initSessionImpl(options.getImpl(), handler, implDispatcher);
    }
    
    /**
     * Subclasses receive the unwrapped options, the dispatching handler (null when synchronous)
     * and the unwrapped dispatcher.
     */
    abstract protected void initSessionImpl(SessionParameters options,
            SessionImpl.EventHandler handler, ThreadPoolEventDispatcher dispatcher);
}
