/*
 * Runs a ProviderSession and a consumer Session against one StandInServer and checks each provider
 * path: registering a service, creating topics and publishing to subscribers, answering a request
 * with a partial and then a final response, and resolving a topic. Messages are read through a
 * per-session buffer, so a test can wait for a message of a given type and correlation id while
 * skipping the others. The last test needs no server and checks that an asynchronous provider
 * session hands its ProviderEventHandler the session itself.
 */
package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.stub.StandInServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/**
 * The provider jobs through ProviderSession, as a program would, against the server stand-in,
 * with a consumer Session on the other side. The stand-in holds the definition of //blp/mypub
 * (stubs/.../services/mypub.txt: the event PriceEvents and the operation QuoteRequest) and routes
 * consumers' subscriptions and requests for it to the provider that registered it.
 */
public class ProviderSessionTest {

    /**
     * Element and message names used both when formatting published events and when reading them
     * back on the consumer.
     */
    private static final Name PRICE_EVENTS = Name.getName("PriceEvents");
    private static final Name PRICE = Name.getName("PRICE");
    private static final Name SOURCE = Name.getName("SOURCE");

    private StandInServer server;
    private ProviderSession provider;
    private Session consumer;
    /**
     * Messages already taken out of a session's events but not yet returned by next, kept per
     * session so the rest of an event with several messages is not lost when only its first is
     * wanted.
     */
    private final Map<AbstractSession, List<Message>> pending =
            new HashMap<AbstractSession, List<Message>>();

    /** Starts the stand-in, a provider session and a consumer session. */
    private void start() throws Exception {
        server = new StandInServer(0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
        // Both sessions share these options, so they reach the same server on the port it reports.
        SessionOptions options = new SessionOptions();
        options.setServerHost("localhost");
        options.setServerPort(server.getPort());
        provider = new ProviderSession(options);
        assertTrue(provider.start());
        consumer = new Session(options);
        assertTrue(consumer.start());
    }

    @After
    public void tearDown() throws Exception {
        // server is still null in the handler test, which never calls start and stops its own
        // session.
        if (server != null) {
            provider.stop();
            consumer.stop();
            server.close();
        }
    }

    /** The next message of a session, in order over its events. */
    private Message next(AbstractSession session) throws InterruptedException {
        List<Message> messages = pending.get(session);
        if (messages == null) {
            messages = new ArrayList<Message>();
            pending.put(session, messages);
        }
        // Whole events are read only when the buffer is empty, with a 10-second limit per event; a
        // TIMEOUT fails the test.
        while (messages.isEmpty()) {
            Event event = session.nextEvent(10000);
            assertTrue("no more events", event.eventType() != Event.EventType.TIMEOUT);
            for (Message message : event) {
                messages.add(message);
            }
        }
        return messages.remove(0);
    }

    /** The next message of the given type, passing over all before it. */
    private Message await(AbstractSession session, String messageType)
            throws InterruptedException {
        while (true) {
            // Messages of other types are removed from the buffer and lost, so a later await
            // cannot find them.
            Message message = next(session);
            if (message.messageType().toString().equals(messageType)) {
                return message;
            }
        }
    }

    /** The next message of the given type and correlation id, passing over all before it. */
    private Message await(AbstractSession session, String messageType, CorrelationID cid)
            throws InterruptedException {
        while (true) {
            // Messages of the right type but another correlation id are skipped and lost the same
            // way.
            Message message = await(session, messageType);
            if (cid.equals(message.correlationID())) {
                return message;
            }
        }
    }

    @Test
    public void registerServiceGivesServiceRegistered() throws Exception {
        start();
        // The synchronous call returns true, and a ServiceRegistered message still arrives on the
        // provider's events.
        assertTrue(provider.registerService("//blp/mypub"));
        assertEquals("//blp/mypub",
                await(provider, "ServiceRegistered").getElementAsString("serviceName"));

        // a service the stand-in holds no definition of
        CorrelationID cid = provider.registerServiceAsync("//blp/nosuch", null,
                new CorrelationID(3));
        // The failure is matched by the correlation id that registerServiceAsync returned.
        Message failure = await(provider, "ServiceRegisterFailure", cid);
        assertEquals("//blp/nosuch", failure.getElementAsString("serviceName"));
    }

    @Test
    public void consumersOfCreatedTopicsReceiveWhatIsPublished() throws Exception {
        start();
        assertTrue(provider.registerService("//blp/mypub"));
        TopicList alphaList = new TopicList();
        alphaList.add("//blp/mypub/Alpha", new CorrelationID(1));
        // The synchronous createTopics leaves its result in the list: statusAt gives CREATED, and
        // messageAt gives the message that getTopic turns into a Topic.
        provider.createTopics(alphaList, ProviderSession.ResolveMode.DONT_REGISTER_SERVICES, null);
        assertEquals(TopicList.Status.CREATED, alphaList.statusAt(0));
        Topic alpha = provider.getTopic(alphaList.messageAt(0));
        TopicList betaList = new TopicList();
        CorrelationID betaId = new CorrelationID(2);
        betaList.add("//blp/mypub/Beta", betaId);
        provider.createTopicsAsync(betaList, ProviderSession.ResolveMode.DONT_REGISTER_SERVICES,
                null);
        // The asynchronous form reports through a TopicCreated message with the entry's
        // correlation id instead, and getTopic takes that message.
        Message created = await(provider, "TopicCreated", betaId);
        assertEquals("//blp/mypub/Beta", created.getElementAsString("topic"));
        Topic beta = provider.getTopic(created);

        CorrelationID alphaData = new CorrelationID(11);
        CorrelationID betaData = new CorrelationID(12);
        SubscriptionList subscriptions = new SubscriptionList();
        subscriptions.add(new Subscription("//blp/mypub/Alpha", alphaData));
        subscriptions.add(new Subscription("//blp/mypub/Beta", betaData));
        // One subscribe call covers both topics; the test waits for both SubscriptionStarted
        // messages on the consumer and two TopicSubscribed messages on the provider before
        // publishing anything.
        consumer.subscribe(subscriptions);
        await(consumer, "SubscriptionStarted", alphaData);
        await(consumer, "SubscriptionStarted", betaData);
        await(provider, "TopicSubscribed");
        await(provider, "TopicSubscribed");

        Service service = provider.getService("//blp/mypub");
        // The first event holds two messages, one per topic; setElement fills the message appended
        // last, so SOURCE belongs only to Beta's message.
        Event event = service.createPublishEvent();
        EventFormatter formatter = new EventFormatter(event);
        formatter.appendMessage(PRICE_EVENTS, alpha);
        formatter.setElement(PRICE, 101.5);
        formatter.appendMessage(PRICE_EVENTS, beta);
        formatter.setElement(PRICE, 99.25);
        formatter.setElement(SOURCE, "desk");
        provider.publish(event);
        event = service.createPublishEvent();
        formatter = new EventFormatter(event);
        formatter.appendMessage(PRICE_EVENTS, alpha);
        formatter.setElement(PRICE, 102.0);
        provider.publish(event);

        // The consumer sees the messages in publish order, each tagged with the correlation id of
        // the subscription its topic belongs to: Alpha's first, then Beta's.
        Message tick = await(consumer, "PriceEvents");
        assertEquals(alphaData, tick.correlationID());
        assertEquals(101.5, tick.getElementAsFloat64(PRICE), 1e-9);
        assertFalse(tick.hasElement(SOURCE));
        tick = await(consumer, "PriceEvents");
        assertEquals(betaData, tick.correlationID());
        assertEquals(99.25, tick.getElementAsFloat64(PRICE), 1e-9);
        assertEquals("desk", tick.getElementAsString(SOURCE));
        // the second publish, once
        tick = await(consumer, "PriceEvents");
        assertEquals(alphaData, tick.correlationID());
        assertEquals(102.0, tick.getElementAsFloat64(PRICE), 1e-9);
    }

    @Test
    public void requestToTheProvidersServiceIsAnsweredByItsResponses() throws Exception {
        start();
        assertTrue(provider.registerService("//blp/mypub"));
        assertTrue(consumer.openService("//blp/mypub"));
        Request request = consumer.getService("//blp/mypub").createRequest("QuoteRequest");
        request.set("topic", "Alpha");
        CorrelationID cid = consumer.sendRequest(request, new CorrelationID(21));

        // The request's topic element reaches the provider unchanged, and the provider answers
        // through the correlation id of the request message it received.
        Message asked = await(provider, "QuoteRequest");
        assertEquals("Alpha", asked.getElementAsString("topic"));
        for (double price : new double[] {99.5, 99.75}) {
            Event response = asked.service().createResponseEvent(asked.correlationID());
            EventFormatter formatter = new EventFormatter(response);
            formatter.appendResponse(Name.getName("QuoteRequest"));
            formatter.setElement(Name.getName("topic"), "Alpha");
            formatter.setElement(Name.getName("price"), price);
            // The second argument is true only for 99.5, so the first response goes out partial
            // and the second ends the request.
            provider.sendResponse(response, price == 99.5);
        }

        Event event = consumer.nextEvent(10000);
        // Events before the partial response, such as status events, are skipped; the final
        // response must then be the very next event.
        while (event.eventType() != Event.EventType.PARTIAL_RESPONSE) {
            assertTrue("no response", event.eventType() != Event.EventType.TIMEOUT);
            event = consumer.nextEvent(10000);
        }
        Message answer = event.iterator().next();
        assertEquals(cid, answer.correlationID());
        assertEquals(99.5, answer.getElementAsFloat64("price"), 1e-9);
        event = consumer.nextEvent(10000);
        assertEquals(Event.EventType.RESPONSE, event.eventType());
        answer = event.iterator().next();
        // The provider appended its response under the QuoteRequest operation name, and the
        // consumer reads it as a QuoteResponse message.
        assertEquals("QuoteResponse", answer.messageType().toString());
        assertEquals("Alpha", answer.getElementAsString("topic"));
        assertEquals(99.75, answer.getElementAsFloat64("price"), 1e-9);
    }

    @Test
    public void resolveGivesTheResolvedTopic() throws Exception {
        start();
        ResolutionList list = new ResolutionList();
        list.add("//blp/mypub/Gamma", new CorrelationID(5));
        // resolving registers the service first
        provider.resolve(list, ProviderSession.ResolveMode.AUTO_REGISTER_SERVICES, null);
        // resolve is synchronous: once it returns, the list holds RESOLVED and the resolution
        // message with the resolvedTopic element.
        assertEquals(ResolutionList.Status.RESOLVED, list.statusAt(0));
        assertEquals("//blp/mypub/Gamma", list.messageAt(0).getElementAsString("resolvedTopic"));
        // Auto-registration still produces a ServiceRegistered message on the provider.
        await(provider, "ServiceRegistered");
    }

    /**
     * An asynchronous provider session hands its events to the ProviderEventHandler together with
     * itself; here the startup failure of a session with no server to reach.
     */
    @Test
    public void handlerReceivesEventsWithItsProviderSession() throws Exception {
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // the session's start fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        SessionOptions options = new SessionOptions();
        options.setServerHost("localhost");
        options.setServerPort(port);

        final AtomicReference<Event> event = new AtomicReference<Event>();
        final AtomicReference<ProviderSession> from = new AtomicReference<ProviderSession>();
        final CountDownLatch received = new CountDownLatch(1);
        ProviderSession session = new ProviderSession(options, new ProviderEventHandler() {
            public void processEvent(Event e, ProviderSession s) {
                // compareAndSet keeps only the first event delivered, so a later event cannot
                // overwrite the one checked below.
                if (event.compareAndSet(null, e)) {
                    from.set(s);
                    received.countDown();
                }
            }
        });
        session.startAsync();

        // The outcome comes through the handler, so the test waits up to 20 seconds on the latch
        // before checking it.
        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertSame(session, from.get());
        assertEquals(Event.EventType.SESSION_STATUS, event.get().eventType());
        assertEquals("SessionStartupFailure", event.get().iterator().next().messageType().toString());
        session.stop();
    }
}
