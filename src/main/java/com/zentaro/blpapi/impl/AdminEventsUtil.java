/*
 * Builds the admin, data-loss, permission-request, request-status and subscription-status messages
 * on top of the helpers inherited from EventFactoryRegistry. Each builder creates an empty message
 * of its type from the given schema definitions with createMessageElement and fills elements
 * through setString, setInt32, setReason and setExceptions, which skip null or empty input. It
 * then either wraps the message in a single-message event through statusEvent or returns the bare
 * EventImpl. A NotFoundException from the schema is logged through failed and becomes a null
 * result, so callers must check for null. The class declares no state besides its constant element
 * and type names.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The admin, request and subscription status messages, built from the admin schema that
 * EventFactoryRegistry holds; the topic and resolution builders are inherited from it.
 */
public final class AdminEventsUtil extends EventFactoryRegistry {

    /**
     * Element names inside the messages built here; SOURCE and the reason element names come from
     * EventFactoryRegistry.
     */
    static final Name EXCEPTIONS = Name.getName("exceptions");
    static final Name FIELD_ID = Name.getName("fieldId");
    static final Name RESUBSCRIPTION_ID = Name.getName("resubscriptionId");
    static final Name ID = Name.getName("id");
    static final Name NUM_MESSAGES_DROPPED = Name.getName("numMessagesDropped");
    static final Name TOPICS = Name.getName("topics");
    static final Name UUID = Name.getName("uuid");
    static final Name APPLICATION_ID = Name.getName("applicationId");
    static final Name SEAT_TYPE = Name.getName("seatType");
    static final Name USER_NAME = Name.getName("userName");
    static final Name APP_NAME = Name.getName("appName");
    static final Name HOST_NAME = Name.getName("hostName");
    static final Name DEVICE_ADDRESS = Name.getName("deviceAddress");

    /**
     * Type names for the builders whose message type is fixed; createAdminEvent,
     * createRequestStatusEvent and createSubscriptionStatusEvent take their type from the caller
     * instead.
     */
    static final Name SUBSCRIPTION_FAILURE = Name.getName("SubscriptionFailure");
    static final Name SUBSCRIPTION_STARTED = Name.getName("SubscriptionStarted");
    static final Name DATA_LOSS = Name.getName("DataLoss");
    static final Name PERMISSION_REQUEST = Name.getName("PermissionRequest");

    /**
     * Only static builders; no instances are made.
     */
    private AdminEventsUtil() {
    }

    /**
     * Maps a schema "categoryMapping" value, the name of an event type, to that type. Any other
     * value throws IllegalArgumentException.
     */
    public static final class EventTypeLookup {
        private EventTypeLookup() {
        }

        /**
         * Enum.valueOf matches the exact constant name, case included, so a lower-case category
         * also throws.
         */
        public static Event.EventType toEventType(String category) {
            return Event.EventType.valueOf(category);
        }
    }

    // ---- admin -----

    /**
     * An ADMIN event holding one message of the named type with no elements set.
     */
    public static EventBase createAdminEvent(SchemaDefinitions defs, Name type) {
        // No elements are set, so the schema only has to define the type; a missing type yields
        // null after a warning rather than an exception.
        try {
            ElementImpl message = createMessageElement(defs, type);
            return statusEvent(Event.EventType.ADMIN, new EventImpl(message, null));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    /**
     * Uses the session definitions of the admin schema, which getAdminSchema loads first if it has
     * not been loaded yet.
     */
    public static EventBase createAdminEvent(Name type) {
        return createAdminEvent(getAdminSchema().getSession(), type);
    }

    /**
     * One message for every subscription whose data was dropped from the batch.
     */
    public static EventImpl createDataLossEvent(SchemaDefinitions defs,
            List<CorrelationID> correlationIds, String batchId, String source,
            int numMessagesDropped) {
        // All the given correlation ids share this one message, with an empty topic string; the
        // single-id overload below passes only the id.
        try {
            return new EventImpl(dataLossElement(defs, batchId, source, numMessagesDropped),
                    correlationIds, "", null);
        } catch (NotFoundException e) {
            // failed returns an EventBase, which this EventImpl method cannot return, so its
            // result is dropped and null is returned directly.
            failed(DATA_LOSS, e);
            return null;
        }
    }

    public static EventImpl createDataLossEvent(SchemaDefinitions defs,
            CorrelationID correlationId, String batchId, String source,
            int numMessagesDropped) {
        try {
            return new EventImpl(dataLossElement(defs, batchId, source, numMessagesDropped),
                    correlationId);
        } catch (NotFoundException e) {
            failed(DATA_LOSS, e);
            return null;
        }
    }

    private static ElementImpl dataLossElement(SchemaDefinitions defs, String batchId,
            String source, int numMessagesDropped) {
        // numMessagesDropped is written even when 0, while a null batch id or source leaves that
        // element unset.
        ElementImpl message = createMessageElement(defs, DATA_LOSS);
        setString(message, ID, batchId);
        setString(message, SOURCE, source);
        message.setElement(NUM_MESSAGES_DROPPED, numMessagesDropped);
        return message;
    }

    // ---- permission request -----

    /**
     * The request a provider is asked to answer: the topics and who asks for them. Null user
     * details are left unset.
     */
    public static EventImpl createPermissionRequestEvent(SchemaDefinitions defs,
            ArrayList<String> topics, Integer uuid, Integer applicationId, Integer seatType,
            String userName, String appName, String hostName, String deviceAddress,
            CorrelationID correlationId) {
        try {
            ElementImpl message = createMessageElement(defs, PERMISSION_REQUEST);
            // Topics are appended in list order; an empty list leaves the topics array empty.
            ElementImpl topicList = message.getChild(TOPICS);
            for (String topic : topics) {
                topicList.appendValue(topic);
            }
            // A null Integer or String leaves its element absent rather than writing 0 or an empty
            // value.
            setInt32(message, UUID, uuid);
            setInt32(message, APPLICATION_ID, applicationId);
            setInt32(message, SEAT_TYPE, seatType);
            setString(message, USER_NAME, userName);
            setString(message, APP_NAME, appName);
            setString(message, HOST_NAME, hostName);
            setString(message, DEVICE_ADDRESS, deviceAddress);
            return new EventImpl(message, correlationId);
        } catch (NotFoundException e) {
            failed(PERMISSION_REQUEST, e);
            return null;
        }
    }

    // ---- request status -----

    public static EventBase createRequestStatusEvent(SchemaDefinitions defs, Name type,
            String source, int errorCode, String category, String description,
            String subcategory, CorrelationID correlationId, String topic) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setReason(message, source, errorCode, category, description, subcategory);
            // Unlike the subscription status builders below, this wraps the message in a
            // REQUEST_STATUS event of its own.
            return statusEvent(Event.EventType.REQUEST_STATUS,
                    message(message, correlationId, topic));
        } catch (NotFoundException e) {
            return failed(type, e);
        }
    }

    // ---- subscription status -----

    public static EventImpl createSubscriptionStatusEvent(SchemaDefinitions defs, Name type,
            String source, int errorCode, String category, String description,
            String subcategory, CorrelationID correlationId, String topic) {
        try {
            ElementImpl message = createMessageElement(defs, type);
            setReason(message, source, errorCode, category, description, subcategory);
            // Returns the bare message carrying its topic, not wrapped in an event.
            return message(message, correlationId, topic);
        } catch (NotFoundException e) {
            failed(type, e);
            return null;
        }
    }

    public static EventImpl createSubscriptionFailureEvent(SchemaDefinitions defs,
            String source, int errorCode, String category, String description,
            String subcategory, List<ExceptionInfo> exceptions, CorrelationID correlationId,
            String topic) {
        // Passes a null resubscription id, so that element stays unset.
        return createSubscriptionFailureEvent(defs, source, errorCode, category, description,
                subcategory, exceptions, correlationId, topic, null);
    }

    /**
     * The resubscription id, when given, is the one the subscription was modified with.
     */
    public static EventImpl createSubscriptionFailureEvent(SchemaDefinitions defs,
            String source, int errorCode, String category, String description,
            String subcategory, List<ExceptionInfo> exceptions, CorrelationID correlationId,
            String topic, Integer resubscriptionId) {
        try {
            ElementImpl message = createMessageElement(defs, SUBSCRIPTION_FAILURE);
            setReason(message, source, errorCode, category, description, subcategory);
            setExceptions(message, exceptions);
            setInt32(message, RESUBSCRIPTION_ID, resubscriptionId);
            return message(message, correlationId, topic);
        } catch (NotFoundException e) {
            failed(SUBSCRIPTION_FAILURE, e);
            return null;
        }
    }

    public static EventImpl createSubscriptionFailureEvent(SchemaDefinitions defs,
            SubscriptionFailureInfo failure, CorrelationID correlationId, String topic) {
        return createSubscriptionFailureEvent(defs, failure, correlationId, topic, null);
    }

    /**
     * The numeric result code, when the server sent one, is the error code; otherwise the
     * result's own code is.
     */
    public static EventImpl createSubscriptionFailureEvent(SchemaDefinitions defs,
            SubscriptionFailureInfo failure, CorrelationID correlationId, String topic,
            Integer resubscriptionId) {
        // A failure whose getResultCode() returns 3 reports 3 whatever its result's toInt() gives;
        // only when the code is null is toInt() used.
        int errorCode = failure.getResultCode() != null
                ? failure.getResultCode().intValue() : failure.getResult().toInt();
        // The result text becomes the reason's description.
        return createSubscriptionFailureEvent(defs, failure.getSourceId(), errorCode,
                failure.getCategory(), failure.getResultText(), failure.getSubcategory(),
                failure.getExceptions(), correlationId, topic, resubscriptionId);
    }

    public static EventImpl createSubscriptionStartedEvent(SchemaDefinitions defs,
            SubscriptionFailureInfo failure, CorrelationID correlationId, String topic) {
        return createSubscriptionStartedEvent(defs, failure, correlationId, topic, null);
    }

    /**
     * The failure's exceptions, the fields that could not be subscribed, go with the message.
     */
    public static EventImpl createSubscriptionStartedEvent(SchemaDefinitions defs,
            SubscriptionFailureInfo failure, CorrelationID correlationId, String topic,
            Integer resubscriptionId) {
        try {
            ElementImpl message = createMessageElement(defs, SUBSCRIPTION_STARTED);
            // Only the exceptions are taken from the failure info; no reason element is written
            // for this message.
            setExceptions(message, failure.getExceptions());
            setInt32(message, RESUBSCRIPTION_ID, resubscriptionId);
            return message(message, correlationId, topic);
        } catch (NotFoundException e) {
            failed(SUBSCRIPTION_STARTED, e);
            return null;
        }
    }

    // ---- helpers -----

    private static EventImpl message(ElementImpl message, CorrelationID correlationId,
            String topic) {
        // The topic goes on every bare message built here, and the last constructor argument is
        // null in each case.
        return new EventImpl(message, correlationId, topic, null);
    }

    /**
     * Null means absent; a non-null value is written as a 32-bit int.
     */
    private static void setInt32(ElementImpl parent, Name name, Integer value) {
        if (value != null) {
            parent.setElement(name, value.intValue());
        }
    }

    /**
     * A null or empty list leaves the exceptions unset.
     */
    private static void setExceptions(ElementImpl message, List<ExceptionInfo> exceptions) {
        // Returns before the exceptions element is even looked up.
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        ElementImpl list = message.getChild(EXCEPTIONS);
        for (ExceptionInfo exception : exceptions) {
            // Each exception gets a new entry appended in list order, holding its field name.
            ElementImpl entry = (ElementImpl) list.appendElement();
            setString(entry, FIELD_ID, exception.getFieldName());
            FailureDetail detail = exception.getErrorInfo();
            // An exception without error detail keeps only its field id; with detail, the same
            // setReason used for whole messages writes a reason under the entry, the detail's
            // message being its description.
            if (detail != null) {
                setReason(entry, detail.getSource(), detail.getCode(), detail.getCategory(),
                        detail.getMessage(), detail.getSubcategory());
            }
        }
    }
}
