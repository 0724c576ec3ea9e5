package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentaro.blpapi.stub.RefdataService;
import com.zentaro.blpapi.stub.StandInServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Request and response through Session, as a program would, against the stand-in's //blp/refdata,
 * which answers from its data table (stubs/.../data/securities.csv), one part per security.
 */
public class RequestResponseTest {

    private StandInServer server;
    private RefdataService refdata;
    private Session session;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        // The server's run method goes on a daemon thread so it cannot keep the JVM alive after
        // the tests; close in tearDown shuts the server itself.
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
        // The handler is cast to RefdataService so that tests can slow its answers with setDelay.
        refdata = (RefdataService) server.findHandler(1214, 201);
    }

    @After
    public void tearDown() throws Exception {
        // The field is null when a test failed before open created the session.
        if (session != null) {
            session.stop();
        }
        server.close();
    }

    /** A started session with //blp/refdata open and its status events read. */
    private Service open(SessionOptions options) throws Exception {
        options.setServerHost("localhost");
        options.setServerPort(server.getPort());
        session = new Session(options);
        assertTrue(session.start());
        assertTrue(session.openService("//blp/refdata"));
        // Passes over the SESSION_STATUS events from start until the SERVICE_STATUS that
        // openService produces. A TIMEOUT event does not match either, so the loop keeps reading
        // until a service status arrives.
        while (!session.nextEvent(10000).eventType().equals(Event.EventType.SERVICE_STATUS)) {
        }
        return session.getService("//blp/refdata");
    }

    /**
     * Each security is appended to the securities array and each field to the fields array.
     * Passing no varargs leaves fields empty.
     */
    private static Request request(Service service, String[] securities, String... fields) {
        Request request = service.createRequest("ReferenceDataRequest");
        for (String security : securities) {
            request.append("securities", security);
        }
        for (String field : fields) {
            request.getElement("fields").appendValue(field);
        }
        return request;
    }

    /** Events of the queue (the session's when null) up to a RESPONSE, REQUEST_STATUS or TIMEOUT. */
    private List<Event> untilFinal(EventQueue queue, long timeoutMillis) throws Exception {
        List<Event> events = new ArrayList<Event>();
        while (true) {
            // A null queue reads the session's own queue, which is where sendRequest without a
            // queue delivers.
            Event event = queue == null ? session.nextEvent(timeoutMillis)
                    : queue.nextEvent(timeoutMillis);
            events.add(event);
            // Only PARTIAL_RESPONSE keeps the loop going. RESPONSE, REQUEST_STATUS, TIMEOUT or any
            // other type ends it and is kept as the last element, so the list is never empty.
            if (event.eventType() != Event.EventType.PARTIAL_RESPONSE) {
                return events;
            }
        }
    }

    /** The one message of an event. */
    private static Message message(Event event) {
        MessageIterator it = event.messageIterator();
        Message message = it.next();
        // Each event here is expected to carry exactly one message, so a second message fails the
        // test instead of being ignored.
        assertTrue(!it.hasNext());
        return message;
    }

    /** "security: field=value ... !field ..." of the one security of a response part. */
    private static String values(Message message) {
        // Reads only the first securityData entry, because each response part carries one
        // security. For example, MSFT asked for ASK and an unknown field gives "MSFT US Equity:
        // ASK=415.55 !NO_SUCH_FIELD".
        Element data = message.getElement("securityData").getValueAsElement(0);
        StringBuilder text = new StringBuilder(data.getElementAsString("security")).append(":");
        // securityError is optional and is checked first. fieldData and fieldExceptions are read
        // without a check, so they must be present even when empty.
        if (data.hasElement("securityError")) {
            text.append(" error ")
                .append(data.getElement("securityError").getElementAsString("category"));
        }
        Element fields = data.getElement("fieldData");
        for (int i = 0; i < fields.numValues(); i++) {
            Element field = fields.getValueAsElement(i);
            text.append(" ").append(field.getElementAsString("field"))
                .append("=").append(field.getElementAsString("value"));
        }
        Element exceptions = data.getElement("fieldExceptions");
        for (int i = 0; i < exceptions.numValues(); i++) {
            text.append(" !").append(exceptions.getValueAsElement(i).getElementAsString("field"));
        }
        return text.toString();
    }

    @Test
    public void twoSecuritiesComeBackInTwoPartsWithTheTablesValues() throws Exception {
        Service service = open(new SessionOptions());
        CorrelationID cid = new CorrelationID("two securities");
        assertEquals(cid, session.sendRequest(request(service,
                new String[] {"IBM US Equity", "VOD LN Equity"}, "LAST_PRICE", "BID", "NAME"), cid));

        List<Event> events = untilFinal(null, 10000);
        // Two securities give a PARTIAL_RESPONSE for the first and a final RESPONSE for the
        // second, in request order.
        assertEquals(2, events.size());
        assertEquals(Event.EventType.PARTIAL_RESPONSE, events.get(0).eventType());
        assertEquals(Event.EventType.RESPONSE, events.get(1).eventType());
        Message first = message(events.get(0));
        Message last = message(events.get(1));
        assertEquals("ReferenceDataResponse", first.messageType().toString());
        assertEquals(cid, first.correlationID());
        assertEquals(cid, last.correlationID());
        assertEquals("IBM US Equity: LAST_PRICE=187.25 BID=187.20"
                + " NAME=International Business Machines Corp", values(first));
        assertEquals("VOD LN Equity: LAST_PRICE=71.34 BID=71.30 NAME=Vodafone Group PLC",
                values(last));
    }

    @Test
    public void unknownSecurityAndFieldAreErrorsInsideTheResponse() throws Exception {
        Service service = open(new SessionOptions());
        session.sendRequest(request(service,
                new String[] {"NOSUCH US Equity", "MSFT US Equity"}, "ASK", "NO_SUCH_FIELD"),
                new CorrelationID(1));

        List<Event> events = untilFinal(null, 10000);
        // An unknown security or field does not fail the request. The security gets a
        // securityError in its part and the field gets a fieldExceptions entry, while known fields
        // still carry values.
        assertEquals(Event.EventType.RESPONSE, events.get(1).eventType());
        assertEquals("NOSUCH US Equity: error BAD_SEC", values(message(events.get(0))));
        assertEquals("MSFT US Equity: ASK=415.55 !NO_SUCH_FIELD", values(message(events.get(1))));
    }

    @Test
    public void requestWithItsOwnEventQueueIsAnsweredThere() throws Exception {
        Service service = open(new SessionOptions());
        EventQueue queue = new EventQueue();
        CorrelationID cid = new CorrelationID("own queue");
        // With its own queue, the request's events go only to that queue.
        session.sendRequest(request(service, new String[] {"IBM US Equity"}, "CRNCY"), queue, cid);

        Event response = queue.nextEvent(10000);
        assertEquals(Event.EventType.RESPONSE, response.eventType());
        assertEquals(cid, message(response).correlationID());
        assertEquals("IBM US Equity: CRNCY=USD", values(message(response)));
        // The session's queue holds nothing for this request, so after 300 ms it gives a TIMEOUT
        // event.
        assertEquals(Event.EventType.TIMEOUT, session.nextEvent(300).eventType());
    }

    @Test
    public void requestTimedOutAtTheBackendEndsWithRequestFailure() throws Exception {
        Service service = open(new SessionOptions());
        // the operation's timeout is 1000 ms: the first security is answered, the second is not
        refdata.setDelay(700);
        CorrelationID cid = new CorrelationID("slow");
        session.sendRequest(request(service,
                new String[] {"IBM US Equity", "MSFT US Equity"}, "LAST_PRICE"), cid);

        // At 700 ms per part, the second part would come at about 1400 ms, past the 1000 ms
        // timeout. The request therefore ends with REQUEST_STATUS instead of RESPONSE.
        List<Event> events = untilFinal(null, 10000);
        assertEquals(2, events.size());
        assertEquals(Event.EventType.PARTIAL_RESPONSE, events.get(0).eventType());
        assertEquals(Event.EventType.REQUEST_STATUS, events.get(1).eventType());
        Message failure = message(events.get(1));
        assertEquals("RequestFailure", failure.messageType().toString());
        assertEquals(cid, failure.correlationID());
        assertEquals("TIMEOUT", failure.getElement("reason").getElementAsString("category"));
    }

    @Test
    public void cancelledRequestGetsNoResponseAndFreesItsCid() throws Exception {
        Service service = open(new SessionOptions());
        refdata.setDelay(300);
        CorrelationID cid = new CorrelationID("cancelled");
        session.sendRequest(request(service, new String[] {"IBM US Equity"}, "BID"), cid);
        // The cancel lands within the 300 ms delay, so the 1000 ms wait below sees no event for
        // this cid.
        session.cancel(cid);

        assertEquals(Event.EventType.TIMEOUT, session.nextEvent(1000).eventType());
        // Sending again with the same cid must be accepted, which shows the cancel released it.
        session.sendRequest(request(service, new String[] {"IBM US Equity"}, "BID"), cid);
        assertEquals(Event.EventType.RESPONSE, session.nextEvent(10000).eventType());
    }

    @Test
    public void fullPendingQueueRefusesARequestAndStillSendsTheQueuedOne() throws Exception {
        SessionOptions options = new SessionOptions();
        // Only one request may wait in the session's pending queue once the outstanding limit is
        // reached.
        options.setMaxPendingRequests(1);
        Service service = open(options);
        refdata.setDelay(800);
        // 128 requests are outstanding at the server at most; one more waits in the queue
        int accepted = options.getMaxOutstandingRequests() + 1;
        for (int i = 0; i < accepted; i++) {
            session.sendRequest(request(service, new String[] {"IBM US Equity"}, "BID"),
                    new CorrelationID(i));
        }
        // This send finds the pending queue full and must throw RequestQueueOverflowException
        // without sending anything.
        try {
            session.sendRequest(request(service, new String[] {"IBM US Equity"}, "BID"),
                    new CorrelationID("refused"));
            fail("no overflow");
        } catch (RequestQueueOverflowException expected) {
        }

        Set<Object> answered = new HashSet<Object>();
        // The 800 ms delay keeps requests outstanding while the overflow is tried. The loop then
        // collects distinct cid objects until every accepted request has had exactly one RESPONSE.
        while (answered.size() < accepted) {
            Event event = session.nextEvent(10000);
            assertEquals(Event.EventType.RESPONSE, event.eventType());
            answered.add(message(event).correlationID().object());
        }
        // A final TIMEOUT shows the refused request produced no event.
        assertEquals(Event.EventType.TIMEOUT, session.nextEvent(300).eventType());
    }
}
