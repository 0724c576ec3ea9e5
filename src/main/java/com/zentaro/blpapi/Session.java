/*
 * Public session class that turns the many subscribe, resubscribe, unsubscribe and sendRequest
 * overloads into calls on a SessionImpl. The impl comes from a static, swappable factory during
 * initSessionImpl, and getImplSession returns it to every operation. A user EventHandler is
 * wrapped so that each event reaches it together with this Session. Identity and UserHandle
 * arguments are cast to RequestContext and requests to RequestImpl before they reach the impl.
 * When no correlation ID is given for a request, a new one is made and returned.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.RequestContext;
import com.zentaro.blpapi.impl.RequestImpl;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;
import com.zentaro.blpapi.impl.ThreadPoolEventDispatcher;

import java.io.IOException;
import java.util.ArrayList;

public class Session extends AbstractSession {

    /**
     * Int-backed subscription state with four fixed instances and a label for printing.
     */
    public final static class SubscriptionStatus {
        private int      value;
        private String   label;
        
        public static class Constants {
            public final static int SUBSCRIBING          = 0;
            public final static int WAITING_FOR_MESSAGES = 1;
            public final static int RECEIVING_MESSAGES   = 2;
            public final static int UNSUBSCRIBED         = 3;
        };

        public final static SubscriptionStatus SUBSCRIBING = new SubscriptionStatus
                (Constants.SUBSCRIBING, "SUBSCRIBING");
        public final static SubscriptionStatus WAITING_FOR_MESSAGES = new SubscriptionStatus
                (Constants.WAITING_FOR_MESSAGES, "WAITING_FOR_MESSAGES");
        public final static SubscriptionStatus RECEIVING_MESSAGES = new SubscriptionStatus
                (Constants.RECEIVING_MESSAGES, "RECEIVING_MESSAGES");
        public final static SubscriptionStatus UNSUBSCRIBED = new SubscriptionStatus
                (Constants.UNSUBSCRIBED, "UNSUBSCRIBED");

        /**
         * Order must match the codes in Constants, because fromValue uses the code as an index
         * into this array.
         */
        private final static SubscriptionStatus VALUES[] = {
            SUBSCRIBING, WAITING_FOR_MESSAGES, RECEIVING_MESSAGES, UNSUBSCRIBED,
        };

        private SubscriptionStatus(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public int intValue() {
            return value;
        }

        public String toString() {
            return label;
        }

        /**
         * Bounds-checked lookup by array index, e.g. 2 gives RECEIVING_MESSAGES while -1 or 4
         * gives null.
         */
        static SubscriptionStatus fromValue(int value) {
            if (value < 0 || value >= VALUES.length) {
                return null;
            }
            else {
                return VALUES[value];
            }
        }
    };

    /**
     * Factory seam for building the SessionImpl from parameters, an event handler and a
     * dispatcher.
     */
    interface SessionImplFactory {
        SessionImpl create(SessionParameters sessionParameters,
                           SessionImpl.EventHandler eventHandler,
                           ThreadPoolEventDispatcher eventDispatcher);
    };

    private static final class DefaultSessionImplFactory
        implements SessionImplFactory
    {
        public SessionImpl create(SessionParameters sessionParameters,
                                  SessionImpl.EventHandler eventHandler,
                                  ThreadPoolEventDispatcher eventDispatcher)
        {
            return new SessionImpl(sessionParameters,
                                   eventHandler,
                                   eventDispatcher);
        }
    };

    /**
     * Non-final and package-visible, so code in this package can replace it; initSessionImpl reads
     * it each time, so a swap affects only sessions initialised after it.
     */
    static SessionImplFactory sessionImplFactory = new DefaultSessionImplFactory();

    private SessionImpl              impl;

    public Session() {
        // No options, no dispatcher and no handler flag.
        initSession(null, null, false);
    }

    public Session(SessionOptions sessionOptions) {
        initSession(sessionOptions, null, false);
    }

    public Session(SessionOptions sessionOptions, final EventHandler eventHandler) {
        this(sessionOptions, eventHandler, null);
    }

    public Session(SessionOptions sessionOptions,
            final EventHandler eventHandler, EventDispatcher eventDispatcher)
    {
        // Tells initSession whether a handler was supplied, then wraps that handler so it gets
        // this Session along with each event.
        initSession(sessionOptions, eventDispatcher, eventHandler != null);
        if (eventHandler != null) {
            setAllEventHandlers(new SessionImpl.EventHandler() {

                public void processEvent(Event event) {
                    eventHandler.processEvent(event, Session.this);
                }
            });
        }
    }

    /**
     * Fills the impl field that getImplSession returns; every operation below depends on it having
     * run.
     */
    @Override
    protected void initSessionImpl(SessionParameters sessionParameters,
            SessionImpl.EventHandler seh, ThreadPoolEventDispatcher eventDispatcher)
    {
        impl = sessionImplFactory.create
            (sessionParameters, seh, eventDispatcher);
    }


    public void subscribe(SubscriptionList subscriptions)
        throws IOException
    {
        // Null identity and label: a plain subscription with neither a user context nor a request
        // label.
        getImplSession().subscribe(subscriptions, null, null);
    }

    public void subscribe(SubscriptionList subscriptions, String requestLabel)
        throws IOException
    {
        getImplSession().subscribe(subscriptions, null, requestLabel);
    }

    public void subscribe(SubscriptionList subscriptions,
            Identity identity) throws IOException
    {
        // The Identity must be a RequestContext at runtime or the cast throws ClassCastException;
        // a null identity passes through as null.
        RequestContext context = (RequestContext)identity;
        getImplSession().subscribe(subscriptions, context, null);
    }

    public void subscribe(SubscriptionList subscriptions,
            UserHandle userHandle) throws IOException
    {
        // Casting to Identity picks the Identity overload, so a UserHandle takes the same path and
        // needs the same runtime type.
        subscribe(subscriptions, (Identity)userHandle);
    }

    public void subscribe(SubscriptionList subscriptions,
            Identity identity, String requestLabel) throws IOException
    {
        RequestContext context = (RequestContext)identity;
        getImplSession().subscribe(subscriptions, context, requestLabel);
    }

    public void subscribe(SubscriptionList subscriptions,
            UserHandle userHandle, String requestLabel) throws IOException
    {
        subscribe(subscriptions, (Identity)userHandle, requestLabel);
    }

    public void resubscribe(SubscriptionList subscriptions)
        throws IOException
    {
        // With no resubscription ID, null is passed in its place; the int overloads pass the given
        // ID instead.
        getImplSession().modifySubscription(subscriptions, null, null);
    }

    public void resubscribe(SubscriptionList subscriptions, int resubscriptionId)
            throws IOException {
        getImplSession().modifySubscription(subscriptions, resubscriptionId, null);
    }

    public void resubscribe(SubscriptionList subscriptions,
                            String requestLabel)
        throws IOException
    {
        getImplSession().modifySubscription(subscriptions, null, requestLabel);
    }
    
    public void resubscribe(SubscriptionList subscriptions, int resubscriptionId,
            String requestLabel)
        throws IOException
    {
        getImplSession().modifySubscription(subscriptions, resubscriptionId, requestLabel);
    }

    public void unsubscribe(CorrelationID cid) throws IOException {
        // Unsubscribing one ID is the same as cancelling it.
        cancel(cid);
    }

    public void unsubscribe(SubscriptionList subscriptions)
        throws IOException
    {
        unsubscribe(subscriptions, null);
    }

    public void unsubscribe(SubscriptionList subscriptions, String requestLabel)
        throws IOException
    {
        // Collects each subscription's correlation ID so that all of them are cancelled in one
        // call with the one label; an empty list leads to a cancel of an empty list.
        ArrayList<CorrelationID> correlationIds =
            new ArrayList<CorrelationID>(subscriptions.size());

        for (Subscription subscription : subscriptions) {
            correlationIds.add(subscription.correlationID());
        }

        cancel(correlationIds, requestLabel);
    }


    public int subscriptionStatus(CorrelationID correlationID) {
        // Returns the raw int code; SubscriptionStatus.fromValue is package-private, so it maps
        // that code inside this package.
        return getImplSession().subscriptionStatus(correlationID);
    }

    public String subscriptionString(CorrelationID cid) {
        return getImplSession().subscriptionString(cid);
    }

    public CorrelationID sendRequest(Request request,
            CorrelationID correlationId) throws IOException {
        // The (Identity) cast on null selects the Identity overload, since null would otherwise
        // match both the Identity and the UserHandle forms.
        return sendRequest(request, (Identity)null, null, correlationId, null);
    }

    public CorrelationID sendRequest(Request request,
            CorrelationID correlationId, String requestLabel) throws IOException {
        return sendRequest(request, (Identity)null, null, correlationId, requestLabel);
    }

    public CorrelationID sendRequest(Request request,
            Identity identity, CorrelationID correlationId) throws IOException {
        return sendRequest(request, identity, null, correlationId, null);
    }

    public CorrelationID sendRequest(Request request,
            UserHandle userHandle, CorrelationID correlationId) throws IOException {
        // Every UserHandle overload casts to Identity and re-enters the matching Identity form, so
        // all paths end in the five-argument method.
        return sendRequest(request, (Identity)userHandle, correlationId);
    }

    public CorrelationID sendRequest(Request request,
            Identity identity, CorrelationID correlationId, String requestLabel)
        throws IOException {
        return sendRequest(request, identity, null, correlationId, requestLabel);
    }

    public CorrelationID sendRequest(Request request,
            UserHandle userHandle, CorrelationID correlationId, String requestLabel)
        throws IOException {
        return sendRequest(request, (Identity)userHandle, correlationId, requestLabel);
    }

    public CorrelationID sendRequest(Request request,
            EventQueue eventQueue, CorrelationID correlationId)
        throws IOException
    {
        return sendRequest(request, (Identity)null, eventQueue,
                correlationId, null);
    }

    public CorrelationID sendRequest(Request request,
            EventQueue eventQueue, CorrelationID correlationId, String requestLabel)
        throws IOException
    {
        return sendRequest(request, (Identity)null, eventQueue,
                correlationId, requestLabel);
    }

    public CorrelationID sendRequest(Request request, Identity identity,
            EventQueue eventQueue, CorrelationID correlationId)
        throws IOException
    {
        return sendRequest(request, identity, eventQueue, correlationId, null);
    }

    public CorrelationID sendRequest(Request request, UserHandle userHandle,
            EventQueue eventQueue, CorrelationID correlationId)
        throws IOException
    {
        return sendRequest(request, (Identity)userHandle, eventQueue, correlationId);
    }

    public CorrelationID sendRequest(Request request,
            Identity identity, EventQueue eventQueue,
                                CorrelationID correlationId,
                                String requestLabel)
        throws IOException
    {
        // A null ID is replaced with a fresh one, and the return value lets the caller match
        // responses to it.
        if (null == correlationId) {
            correlationId = new CorrelationID();
        }

        // The request must be a RequestImpl and the identity a RequestContext; a null queue stays
        // null instead of being unwrapped.
        getImplSession().sendRequest((RequestImpl)request,
                                     (RequestContext)identity,
                                     null != eventQueue ? eventQueue.getImpl() : null,
                                     correlationId,
                                     requestLabel);
        return correlationId;
    }

    public CorrelationID sendRequest(Request request, UserHandle userHandle,
            EventQueue eventQueue, CorrelationID correlationId, String requestLabel)
        throws IOException
    {
        return sendRequest(request, (Identity)userHandle, eventQueue, correlationId, requestLabel);
    }

    public void setEventHandler(final EventHandler eventHandler, Event.EventType ev) {
        // Checked now because the wrapper would otherwise fail only later, when it first called a
        // null handler.
        if (eventHandler == null) {
            throw new IllegalArgumentException("Event handler can't be null");
        }
        setEventHandler(new SessionImpl.EventHandler() {
            public void processEvent(Event event) {
                eventHandler.processEvent(event, Session.this);
            }
        }, ev);
    }

    public SubscriptionIterator subscriptionIterator() {
        // The iterator is built over the current impl, so it must be created after initialisation.
        return new SubscriptionIterator(getImplSession());
    }

    @Override
    protected SessionImpl getImplSession() {
        // Stays null until initSessionImpl has stored the factory's result.
        return impl;
    }

}
