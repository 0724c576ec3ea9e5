package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentaro.blpapi.stub.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Subscribing through a Session, as a program would, against the server stand-in's //blp/mktdata,
 * whose values come from its data table (stubs/.../data/securities.csv) and whose LAST_PRICE
 * steps up by 0.01 while subscribed.
 */
public class SubscriptionTest {

    private StandInServer server;
    private Session session;
    /**
     * ibm and msft are the ids of the two subscriptions in every test; status, unsubscribe and
     * resubscribe calls address the subscriptions through them.
     */
    private final CorrelationID ibm = new CorrelationID(1);
    private final CorrelationID msft = new CorrelationID(2);
    /**
     * Messages already read from an event but not yet returned by next, oldest first.
     */
    private final List<Message> pending = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
        SessionOptions options = new SessionOptions();
        options.setServerHost("localhost");
        options.setServerPort(server.getPort());
        session = new Session(options);
        assertTrue(session.start());
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
        server.close();
    }

    /**
     * Both subscriptions go in one list, so a single subscribe call requests them together.
     */
    private void subscribe(String ibmTopic, String msftTopic) throws Exception {
        SubscriptionList list = new SubscriptionList();
        list.add(new Subscription(ibmTopic, ibm));
        list.add(new Subscription(msftTopic, msft));
        session.subscribe(list);
    }

    /** The next message, in order over the session's events. */
    private Message next() throws InterruptedException {
        // Refills pending only when it is empty, taking every message of the next event in order.
        // A TIMEOUT event after 5 s fails the test.
        while (pending.isEmpty()) {
            Event event = session.nextEvent(5000);
            assertTrue("no more events", event.eventType() != Event.EventType.TIMEOUT);
            for (Message message : event) {
                pending.add(message);
            }
        }
        // Taking from the front keeps arrival order.
        return pending.remove(0);
    }

    /** The next message of the given type and correlation id, passing over all before it. */
    private Message await(String messageType, CorrelationID cid) throws InterruptedException {
        while (true) {
            Message message = next();
            // Messages of other types or ids are dropped for good, so awaiting a message that
            // arrived before the last match will run out of events and fail.
            if (message.messageType().toString().equals(messageType)
                    && cid.equals(message.correlationID())) {
                return message;
            }
        }
    }

    @Test
    public void subscribeGivesStartedAndTicksWithTheTableValues() throws Exception {
        // The first topic is a bare security with fields, and the second is a full
        // //blp/mktdata/ticker path with an interval option; both forms subscribe.
        subscribe("IBM US Equity?fields=LAST_PRICE,BID",
                "//blp/mktdata/ticker/MSFT US Equity?fields=ASK,NAME&interval=1");
        assertEquals("IBM US Equity", await("SubscriptionStarted", ibm).topicName());
        await("SubscriptionStarted", msft);

        Message tick = await("MarketDataEvents", ibm);
        assertEquals(187.25, tick.getElementAsFloat64("LAST_PRICE"), 1e-9);
        assertEquals(187.20, tick.getElementAsFloat64("BID"), 1e-9);
        // A tick carries only the subscribed fields, so ASK is absent from the IBM subscription's
        // tick.
        assertFalse(tick.hasElement("ASK"));
        tick = await("MarketDataEvents", msft);
        assertEquals(415.55, tick.getElementAsFloat64("ASK"), 1e-9);
        assertEquals("Microsoft Corp", tick.getElementAsString("NAME"));
        // the stand-in steps the last price
        assertEquals(187.26, await("MarketDataEvents", ibm).getElementAsFloat64("LAST_PRICE"), 1e-9);

        // subscriptionStatus returns an int, hence intValue on the enum constant.
        assertEquals(Session.SubscriptionStatus.RECEIVING_MESSAGES.intValue(),
                session.subscriptionStatus(ibm));
        // The stored subscription string is the topic exactly as it was given.
        assertEquals("IBM US Equity?fields=LAST_PRICE,BID", session.subscriptionString(ibm));
        List<CorrelationID> listed = new ArrayList<CorrelationID>();
        // The iterator lists both live subscriptions by their cids.
        for (SubscriptionIterator i = session.subscriptionIterator(); i.hasNext();) {
            listed.add(i.next().correlationID());
        }
        assertEquals(2, listed.size());
        assertTrue(listed.contains(ibm) && listed.contains(msft));
    }

    @Test
    public void unknownTopicGetsSubscriptionFailure() throws Exception {
        subscribe("IBM US Equity?fields=LAST_PRICE", "NOPE US Equity?fields=LAST_PRICE");
        await("SubscriptionStarted", ibm);
        Element reason = await("SubscriptionFailure", msft).getElement("reason");
        assertEquals("Unknown security NOPE US Equity", reason.getElementAsString("description"));
        assertEquals(2, reason.getElementAsInt32("errorCode"));
        // After a SubscriptionFailure the session no longer holds the subscription, so asking its
        // status throws NotFoundException.
        try {
            session.subscriptionStatus(msft);
            fail("a failed subscription is still held");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void topicOfAServiceThatDoesNotOpenGetsSubscriptionFailure() throws Exception {
        // The service is opened before subscribing; this name's hash is negative.
        subscribe("IBM US Equity?fields=LAST_PRICE", "//blp/nosuch/ticker/MSFT US Equity");
        // The //blp/nosuch service in the topic cannot be opened automatically, and that is
        // reported as a SubscriptionFailure on the msft id.
        Element reason = await("SubscriptionFailure", msft).getElement("reason");
        assertEquals("Failed to auto-open corresponding service (//blp/nosuch)",
                reason.getElementAsString("description"));
    }

    @Test
    public void unsubscribeStopsTheStream() throws Exception {
        subscribe("IBM US Equity?fields=LAST_PRICE", "MSFT US Equity?fields=LAST_PRICE");
        await("MarketDataEvents", ibm);
        await("MarketDataEvents", msft);
        session.unsubscribe(ibm);
        await("SubscriptionTerminated", ibm);
        // A tick read off the wire before the unsubscribe may still follow; after the next tick
        // of the other subscription, none may.
        await("MarketDataEvents", msft);
        // Three more msft ticks with no ibm message among them show the ibm stream has ended; any
        // ibm message fails the test.
        for (int ticks = 0; ticks < 3;) {
            Message message = next();
            assertFalse(ibm.equals(message.correlationID()));
            ticks += msft.equals(message.correlationID()) ? 1 : 0;
        }
    }

    @Test
    public void resubscribeChangesTheFields() throws Exception {
        subscribe("IBM US Equity?fields=LAST_PRICE", "MSFT US Equity?fields=LAST_PRICE");
        await("MarketDataEvents", ibm);
        SubscriptionList change = new SubscriptionList();
        change.add(new Subscription("IBM US Equity?fields=ASK,VOLUME", ibm));
        // 5 is the resubscription id, which the new SubscriptionStarted for ibm echoes back.
        session.resubscribe(change, 5);

        assertEquals(5, await("SubscriptionStarted", ibm).getElementAsInt32("resubscriptionId"));
        Message tick = await("MarketDataEvents", ibm);
        // The new tick has only ASK and VOLUME; LAST_PRICE from the old field list is gone.
        assertFalse(tick.hasElement("LAST_PRICE"));
        assertEquals(187.30, tick.getElementAsFloat64("ASK"), 1e-9);
        assertEquals(4210300, tick.getElementAsInt64("VOLUME"));
        assertEquals("IBM US Equity?fields=ASK,VOLUME", session.subscriptionString(ibm));
    }

    @Test
    public void failedResubscribeKeepsTheOldStream() throws Exception {
        subscribe("IBM US Equity?fields=LAST_PRICE", "MSFT US Equity?fields=LAST_PRICE");
        await("MarketDataEvents", ibm);
        SubscriptionList change = new SubscriptionList();
        change.add(new Subscription("NOPE US Equity?fields=ASK", ibm));
        // The new topic names an unknown security, so this resubscription fails.
        session.resubscribe(change, 6);

        Message failure = await("SubscriptionFailure", ibm);
        assertEquals(6, failure.getElementAsInt32("resubscriptionId"));
        // The failure leaves the old stream running: ticks still carry LAST_PRICE and the stored
        // string is unchanged.
        assertTrue(await("MarketDataEvents", ibm).hasElement("LAST_PRICE"));
        assertEquals("IBM US Equity?fields=LAST_PRICE", session.subscriptionString(ibm));
    }

    @Test
    public void resubscribingTwoSubscriptionsToOneTopicStartsBoth() throws Exception {
        subscribe("IBM US Equity?fields=LAST_PRICE", "MSFT US Equity?fields=LAST_PRICE");
        await("SubscriptionStarted", ibm);
        await("SubscriptionStarted", msft);
        SubscriptionList change = new SubscriptionList();
        change.add(new Subscription("IBM US Equity?fields=ASK", ibm));
        // Both ids now point at the same topic, and each still gets its own SubscriptionStarted
        // carrying id 7.
        change.add(new Subscription("IBM US Equity?fields=ASK", msft));
        session.resubscribe(change, 7);

        assertEquals(7, await("SubscriptionStarted", ibm).getElementAsInt32("resubscriptionId"));
        assertEquals(7, await("SubscriptionStarted", msft).getElementAsInt32("resubscriptionId"));
    }
}
