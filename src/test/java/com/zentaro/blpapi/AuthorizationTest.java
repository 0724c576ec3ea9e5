/*
 * Runs the session's authorization flow end to end against a StandInServer started fresh for each
 * test. A test starts a session with application authentication options, asks for a token, then
 * sends an authorization request for an Identity through //blp/apiauth. It checks the message
 * type, the identity's state and its entitlements. Answers are matched by correlation id, read
 * either from the session's own events or from a separate EventQueue.
 */
package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.stub.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Token generation, authorization of an identity and its entitlements, as a program would, against
 * the server stand-in (whose users and grants are in stubs/.../data/users.txt).
 */
public class AuthorizationTest {

    private StandInServer server;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // The server is created with port 0 and the sessions later use server.getPort() to reach
        // it; the daemon thread does not keep the JVM alive if the server loop is still running.
        server = new StandInServer(0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        // session is set only once a test calls start, so a test that never started one skips the
        // stop.
        if (session != null) {
            session.stop();
        }
        server.close();
    }

    /** Authentication options naming an application, to be followed by its name. */
    private static final String APPLICATION = "AuthenticationMode=APPLICATION_ONLY;"
            + "ApplicationAuthenticationType=APPNAME_AND_KEY;ApplicationName=";

    /** Starts a session with the authentication options. */
    private void start(String authenticationOptions) throws Exception {
        SessionOptions options = new SessionOptions();
        options.setServerHost("localhost");
        options.setServerPort(server.getPort());
        options.setAuthenticationOptions(authenticationOptions);
        session = new Session(options);
        assertTrue(session.start());
    }

    /** The next message for the correlation id, from the queue or else the session. */
    private Message await(EventQueue queue, CorrelationID cid) throws InterruptedException {
        // Events with no message for this correlation id are dropped, as are the other messages of
        // a matching event; each wait is capped at 10 seconds, and a TIMEOUT event fails the test.
        while (true) {
            Event event = queue != null ? queue.nextEvent(10000) : session.nextEvent(10000);
            assertTrue("no answer for " + cid, event.eventType() != Event.EventType.TIMEOUT);
            for (Message message : event) {
                if (cid.equals(message.correlationID())) {
                    return message;
                }
            }
        }
    }

    private String generateToken() throws Exception {
        CorrelationID cid = session.generateToken(new CorrelationID(1));
        // No queue was passed to generateToken, so the answer is awaited on the session itself.
        Message message = await(null, cid);
        assertEquals("TokenGenerationSuccess", message.messageType().toString());
        return message.getElementAsString("token");
    }

    private Message authorize(Identity identity, String token, EventQueue queue) throws Exception {
        // The service is opened on every call. The second test authorizes twice and reuses
        // correlation id 2, which works because await has already taken the first answer.
        assertTrue(session.openService("//blp/apiauth"));
        Request request = session.getService("//blp/apiauth").createAuthorizationRequest();
        request.set("token", token);
        CorrelationID cid = new CorrelationID(2);
        session.sendAuthorizationRequest(request, identity, queue, cid);
        return await(queue, cid);
    }

    @Test
    public void tokenAuthorizesAnIdentityWithTheGrantedEntitlements() throws Exception {
        start(APPLICATION + "Feeder");
        String token = generateToken();

        Identity identity = session.createIdentity();
        assertFalse(identity.isAuthorized());
        assertEquals("AuthorizationSuccess", authorize(identity, token, null).messageType().toString());

        assertTrue(identity.isAuthorized());
        assertTrue(session.openService("//blp/mktdata"));
        Service mktdata = session.getService("//blp/mktdata");
        assertTrue(identity.isAuthorized(mktdata));
        assertFalse(identity.isAuthorized(session.getService("//blp/apiauth")));
        // Entitlement 100 is granted and 101 is not: asking for both fails, and the failing ids,
        // here just 101, are collected into the list passed in.
        assertTrue(identity.hasEntitlements(new int[] {100}, mktdata));
        List<Integer> failed = new ArrayList<Integer>();
        assertFalse(identity.hasEntitlements(new int[] {100, 101}, mktdata, failed));
        assertEquals(Arrays.asList(101), failed);
        assertEquals(Identity.SeatType.NONBPS, identity.seatType());

        // a request carries the identity's user id record, as the permission request did
        assertTrue(session.openService("//blp/refdata"));
        Request request = session.getService("//blp/refdata").createRequest("ReferenceDataRequest");
        request.append("securities", "IBM US Equity");
        request.append("fields", "LAST_PRICE");
        CorrelationID cid = new CorrelationID(3);
        assertEquals(cid, session.sendRequest(request, identity, cid));
    }

    @Test
    public void aTokenTheServerNeverIssuedIsRefusedAndTheIdentityStaysFree() throws Exception {
        start(APPLICATION + "Feeder");
        Identity identity = session.createIdentity();
        EventQueue queue = new EventQueue();
        Message failure = authorize(identity, "forged", queue);
        assertEquals("AuthorizationFailure", failure.messageType().toString());
        assertEquals("Token not issued by this server",
                failure.getElement("reason").getElementAsString("message"));
        assertFalse(identity.isAuthorized());

        // the refused request is gone: the same identity can be authorized afterwards
        assertEquals("AuthorizationSuccess",
                authorize(identity, generateToken(), queue).messageType().toString());
        // The new token is read from the session's own events, while the authorization answer
        // still comes back on the queue.
        assertTrue(identity.isAuthorized());
    }

    @Test
    public void anApplicationTheServerDoesNotKnowGetsNoToken() throws Exception {
        start(APPLICATION + "Nobody");
        EventQueue queue = new EventQueue();
        // With an unknown application name, the failure arrives on the queue passed here; its
        // reason is read from the description element, not the message element used for
        // authorization failures.
        CorrelationID cid = session.generateToken(new CorrelationID(1), queue);
        Message failure = await(queue, cid);
        assertEquals("TokenGenerationFailure", failure.messageType().toString());
        assertEquals("Unknown application Nobody",
                failure.getElement("reason").getElementAsString("description"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void optionsTheClientRejectsStopTheTokenRequest() throws Exception {
        // an application mode without the application's name
        start("AuthenticationMode=APPLICATION_ONLY");
        // The session still starts with these options; it is the token request that throws.
        session.generateToken();
    }
}
