/*
 * Builds admin events directly through EventFactoryRegistry and checks their event type and
 * message contents, with no session or server involved. adminSchema loads the admin schema first
 * and fails the test if loading reports false, then hands the schema's session definitions to the
 * factory. onlyMessage asserts that an event holds exactly one message and returns it.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.MessageIterator;
import com.zentaro.blpapi.Name;

import org.junit.Test;

public class AdminEventsTest {

    private static SchemaDefinitions adminSchema() {
        // The load must succeed before getAdminSchema is read.
        assertTrue(EventFactoryRegistry.loadAdminSchema());
        return EventFactoryRegistry.getAdminSchema().getSession();
    }

    private static Message onlyMessage(Event event) {
        MessageIterator messages = event.messageIterator();
        assertTrue(messages.hasNext());
        Message message = messages.next();
        assertFalse(messages.hasNext());
        return message;
    }

    @Test
    public void sessionStartedIsASessionStatusEvent() {
        EventBase event = EventFactoryRegistry.createSessionStatusEvent(adminSchema(),
                Name.getName("SessionStarted"));

        assertEquals(Event.EventType.SESSION_STATUS, event.eventType());
        assertEquals(Name.getName("SessionStarted"), onlyMessage(event).messageType());
    }

    @Test
    public void serviceOpenFailureCarriesServiceAndReason() {
        CorrelationID cid = new CorrelationID();
        // Per the assertions below, the arguments after the message name fill reason's source,
        // errorCode, category, description and subcategory in that order, followed by the
        // correlation id and serviceName.
        EventBase event = EventFactoryRegistry.createServiceStatusEvent(adminSchema(),
                Name.getName("ServiceOpenFailure"), "ServiceManager", 17, "NOT_FOUND",
                "Service not found", "UNKNOWN_SERVICE", cid, "//blp/none");

        assertEquals(Event.EventType.SERVICE_STATUS, event.eventType());
        Message message = onlyMessage(event);
        assertEquals(Name.getName("ServiceOpenFailure"), message.messageType());
        // assertSame requires the event to carry the very CorrelationID instance passed in.
        assertSame(cid, message.correlationID());
        assertEquals("//blp/none", message.getElementAsString("serviceName"));
        Element reason = message.getElement("reason");
        assertEquals("ServiceManager", reason.getElementAsString("source"));
        assertEquals(17, reason.getElementAsInt32("errorCode"));
        assertEquals("NOT_FOUND", reason.getElementAsString("category"));
        assertEquals("Service not found", reason.getElementAsString("description"));
        assertEquals("UNKNOWN_SERVICE", reason.getElementAsString("subcategory"));
    }
}
