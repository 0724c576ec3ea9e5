/*
 * Lazily loads the admin schema into one static field and provides static builders for session,
 * service, token, topic and resolution status messages, which AdminEventsUtil extends with more.
 * Each builder looks up its message type, fills elements through setString and setReason, then
 * either wraps the message in a single-message event of the matching type via statusEvent or
 * returns the bare EventImpl. A NotFoundException from the lookup is caught, logged at WARNING by
 * failed and turned into null. The two synchronized schema accessors make the class lock guard
 * adminSchema.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the admin schema, the definitions of the status messages the library creates itself,
 * and builds those messages from it. Each message is an element named after its type in the
 * schema. A builder returns null when the schema lacks the message or one of its elements.
 */
public class EventFactoryRegistry {

    static final Logger logger = LoggerFactory.getLogger("blpapi.EventFactoryRegistry");

    /**
     * Resource name, relative to the impl package, that ServiceDefinitionLoader reads.
     */
    static final String ADMIN_SCHEMA_RESOURCE = "blp.adminschema_1.0.0.0";

    /**
     * Element names written into the messages; AdminEventsUtil reuses them through inheritance.
     */
    static final Name REASON = Name.getName("reason");
    static final Name SOURCE = Name.getName("source");
    static final Name ERROR_CODE = Name.getName("errorCode");
    static final Name CATEGORY = Name.getName("category");
    static final Name DESCRIPTION = Name.getName("description");
    static final Name SUBCATEGORY = Name.getName("subcategory");
    static final Name SERVER = Name.getName("server");
    static final Name SERVICE_NAME = Name.getName("serviceName");
    static final Name SERVER_ADDRESSES = Name.getName("serverAddresses");
    static final Name TOKEN = Name.getName("token");
    static final Name TOPIC = Name.getName("topic");
    static final Name RESOLVED_TOPIC = Name.getName("resolvedTopic");

    /**
     * Type names of the messages whose type is fixed by their builder.
     */
    static final Name SERVICE_AVAILABILITY_INFO = Name.getName("ServiceAvailabilityInfo");
    static final Name TOPIC_CREATE_FAILURE = Name.getName("TopicCreateFailure");
    static final Name RESOLUTION_SUCCESS = Name.getName("ResolutionSuccess");
    static final Name RESOLUTION_FAILURE = Name.getName("ResolutionFailure");

    /**
     * Read and written only inside the synchronized static methods, so concurrent first calls load
     * the schema once.
     */
    private static SchemaHolder adminSchema;

    protected EventFactoryRegistry() {
    }

    /**
     * Loads the admin schema once; later calls only report whether it is there.
     */
    public static synchronized boolean loadAdminSchema() {
        if (adminSchema == null) {
            // A failed load leaves the field null, so the next call tries again instead of keeping
            // the failure.
            adminSchema = ServiceDefinitionLoader.loadFromResource(ADMIN_SCHEMA_RESOURCE);
            if (adminSchema == null) {
                logger.log(Level.SEVERE, "Failed to load the admin schema from "
                        + ADMIN_SCHEMA_RESOURCE);
            }
        }
        return adminSchema != null;
    }

    /**
     * Loads the schema on first use, so null comes back only when it cannot be loaded.
     */
    public static synchronized SchemaHolder getAdminSchema() {
        if (adminSchema == null) {
            // Calling the synchronized loadAdminSchema while holding the same class lock is
            // allowed, since Java monitors are reentrant.
            loadAdminSchema();
        }
        return adminSchema;
    }

    // ---- session status -----

    public static EventBase createSessionStatusEvent(SchemaDefinitions defs, Name type) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            // Wraps a message with no elements set and no correlation id in a SESSION_STATUS
            // event.
            return statusEvent(Event.EventType.SESSION_STATUS, new EventImpl(message, null));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    /**
     * The address is the server at the other end of the connection, written as host:port.
     */
    public static EventBase createSessionStatusEvent(SchemaDefinitions defs, Name type,
            InetSocketAddress server) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            // Without a server address the element stays unset. getHostString gives the name or
            // literal the address was made with, without a reverse lookup; for host string h and
            // port 8194 the value is "h:8194".
            if (server != null) {
                message.setElement(SERVER, server.getHostString() + ":" + server.getPort());
            }
            return statusEvent(Event.EventType.SESSION_STATUS, new EventImpl(message, null));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    public static EventBase createSessionStatusEvent(SchemaDefinitions defs, Name type,
            String source, int errorCode, String category, String description,
            String subcategory) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            // errorCode is always written, while null strings of the reason are skipped.
            setReason(message, source, errorCode, category, description, subcategory);
            return statusEvent(Event.EventType.SESSION_STATUS, new EventImpl(message, null));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    // ---- service status -----

    public static EventBase createServiceStatusEvent(SchemaDefinitions defs, Name type,
            CorrelationID correlationId, String serviceName) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            // A null service name leaves the element unset; the correlation id goes on the
            // message.
            setString(message, SERVICE_NAME, serviceName);
            return statusEvent(Event.EventType.SERVICE_STATUS,
                    new EventImpl(message, correlationId));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    public static EventBase createServiceStatusEvent(SchemaDefinitions defs, Name type,
            String source, int errorCode, String category, String description,
            String subcategory, CorrelationID correlationId, String serviceName) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setString(message, SERVICE_NAME, serviceName);
            setReason(message, source, errorCode, category, description, subcategory);
            return statusEvent(Event.EventType.SERVICE_STATUS,
                    new EventImpl(message, correlationId));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    /**
     * Lists the servers the service is currently available on.
     */
    public static EventImpl createServiceAvailabilityEvent(SchemaDefinitions defs,
            String serviceName, String[] serverAddresses, CorrelationID correlationId) {
        try {
            ElementImpl message = createMessageElement(defs, SERVICE_AVAILABILITY_INFO);
            setString(message, SERVICE_NAME, serviceName);
            // Addresses are appended in array order; an empty array gives an empty list.
            ElementImpl addresses = message.getChild(SERVER_ADDRESSES);
            for (String address : serverAddresses) {
                addresses.appendValue(address);
            }
            return new EventImpl(message, correlationId);
        } catch (NotFoundException e) {
            // failed returns an EventBase, which this EventImpl method cannot return, so null is
            // returned directly.
            failed(SERVICE_AVAILABILITY_INFO, e);
            return null;
        }
    }

    // ---- token status -----

    public static EventBase createTokenStatusEvent(SchemaDefinitions defs, Name type,
            String token, CorrelationID correlationId) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            // Same shape as the service builders, but wrapped as TOKEN_STATUS.
            setString(message, TOKEN, token);
            return statusEvent(Event.EventType.TOKEN_STATUS,
                    new EventImpl(message, correlationId));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    public static EventBase createTokenErrorEvent(SchemaDefinitions defs, Name type,
            String source, int errorCode, String category, String description,
            String subcategory, CorrelationID correlationId) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setReason(message, source, errorCode, category, description, subcategory);
            return statusEvent(Event.EventType.TOKEN_STATUS,
                    new EventImpl(message, correlationId));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    // ---- topic and resolution status -----

    /**
     * A topic id, when given, becomes the message's sequence number; that is where the provider
     * session and TopicList look for it.
     */
    public static EventImpl createTopicStatusEvent(SchemaDefinitions defs, Name type,
            CorrelationID correlationId, Long topicId, String topic) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setString(message, TOPIC, topic);
            EventImpl result = new EventImpl(message, correlationId);
            // Without a topic id setSequenceNumber is not called.
            if (topicId != null) {
                result.setSequenceNumber(topicId);
            }
            return result;
        } catch (NotFoundException e) {
            failed(type, e);
            return null;
        }
    }

    public static EventImpl createTopicStatusErrorEvent(SchemaDefinitions defs, Name type,
            CorrelationID correlationId, String topic, OperationResult result) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setString(message, TOPIC, topic);
            // The reason is filled from the OperationResult through the second setReason overload.
            setReason(message, result);
            return new EventImpl(message, correlationId);
        } catch (NotFoundException e) {
            failed(type, e);
            return null;
        }
    }

    public static EventImpl createTopicCreateFailureEvent(SchemaDefinitions defs,
            CorrelationID correlationId, String topic, OperationResult result) {
        // Fixed-type shortcut for createTopicStatusErrorEvent.
        return createTopicStatusErrorEvent(defs, TOPIC_CREATE_FAILURE, correlationId, topic,
                result);
    }

    public static EventImpl createResolutionSuccessEvent(SchemaDefinitions defs,
            CorrelationID correlationId, String resolvedTopic) {
        try {
            ElementImpl message = createMessageElement(defs, RESOLUTION_SUCCESS);
            // Only the resolved topic is set; a null one leaves the message without elements.
            setString(message, RESOLVED_TOPIC, resolvedTopic);
            return new EventImpl(message, correlationId);
        } catch (NotFoundException e) {
            failed(RESOLUTION_SUCCESS, e);
            return null;
        }
    }

    public static EventImpl createResolutionFailureEvent(SchemaDefinitions defs,
            CorrelationID correlationId, OperationResult result) {
        try {
            ElementImpl message = createMessageElement(defs, RESOLUTION_FAILURE);
            setReason(message, result);
            return new EventImpl(message, correlationId);
        } catch (NotFoundException e) {
            failed(RESOLUTION_FAILURE, e);
            return null;
        }
    }

    // ---- helpers -----

    /**
     * An empty message of the named type. Throws NotFoundException when the schema has no such
     * type.
     */
    static ElementImpl createMessageElement(SchemaDefinitions defs, Name type) {
        // NotFoundException is unchecked, as this method declares no throws clause; each builder
        // catches it.
        SchemaTypeImpl typeDefinition = defs.getType(type);
        if (typeDefinition == null) {
            throw new NotFoundException("Unknown admin message type " + type);
        }
        return ElementFactory.createElement(new ElementDefinition(typeDefinition), false);
    }

    /**
     * Delegates to EventFactory.createSingleItemEvent with the event type chosen by the caller.
     */
    static EventBase statusEvent(Event.EventType eventType, EventImpl message) {
        return EventFactory.createSingleItemEvent(eventType, message);
    }

    /**
     * Returns null typed as EventBase so EventBase builders can write return failed(...);
     * EventImpl builders call it and return null themselves.
     */
    static EventBase failed(Name type, NotFoundException e) {
        logger.log(Level.WARNING, "Failed to create admin message " + type, e);
        return null;
    }

    /**
     * A null value leaves the element unset.
     */
    static void setString(ElementImpl parent, Name name, String value) {
        if (value != null) {
            parent.setElement(name, value);
        }
    }

    static void setReason(ElementImpl message, String source, int errorCode, String category,
            String description, String subcategory) {
        // Writes into the reason child of the given element; errorCode is written even when 0, the
        // four strings only when non-null. AdminEventsUtil also passes exception entries here, so
        // the reason then lands under the entry.
        ElementImpl reason = message.getChild(REASON);
        setString(reason, SOURCE, source);
        reason.setElement(ERROR_CODE, errorCode);
        setString(reason, CATEGORY, category);
        setString(reason, DESCRIPTION, description);
        setString(reason, SUBCATEGORY, subcategory);
    }

    /**
     * The result's details are its subcategory.
     */
    static void setReason(ElementImpl message, OperationResult result) {
        setReason(message, result.getSource(), result.getCode(), result.getCategory(),
                result.getDescription(), result.getDetails());
    }
}
