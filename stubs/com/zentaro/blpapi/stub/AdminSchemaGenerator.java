package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.BerEncodeHelper;
import com.zentaro.blpapi.impl.ChoiceElement;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ServiceDefinitionSchemas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes the admin schema resource, the definitions of the status messages the library builds
 * itself (EventFactoryRegistry and AdminEventsUtil), as a BER-encoded service definition with
 * types only. The resource is committed under src/main/resources/com/zentaro/blpapi/impl; after a
 * change here, regenerate it with
 *
 *     mvn -B -q test-compile
 *     java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.AdminSchemaGenerator \
 *         src/main/resources/com/zentaro/blpapi/impl/blp.adminschema_1.0.0.0
 *
 * Every message is a sequence type named after the message. An element is written as
 * {name, type, minOccurs, maxOccurs, description}; a null occurs means exactly one.
 */
public final class AdminSchemaGenerator {

    private static final String OPTIONAL = "0";
    private static final String UNBOUNDED = "unbounded";

    private AdminSchemaGenerator() {
    }

    public static void main(String[] args) throws IOException {
        OutputStream out = new FileOutputStream(args[0]);
        try {
            out.write(encode());
        } finally {
            out.close();
        }
    }

    public static byte[] encode() throws IOException {
        ChoiceElement root = (ChoiceElement) ElementFactory.createElement(
                ServiceDefinitionSchemas.getServiceDefinitionType(), false);
        root.setElement("name", "blp.adminschema");
        root.setElement("version", "1.0.0.0");
        ElementImpl schema = root.getChildByName("schema");
        schema.setElement("name", "blp.adminschema");
        schema.setElement("version", "1.0.0.0");
        defineTypes(schema);

        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, root);
        ByteBuffer[] buffers = out.toBuffers();
        int size = 0;
        for (ByteBuffer b : buffers) {
            size += b.remaining();
        }
        ByteBuffer all = ByteBuffer.allocate(size);
        for (ByteBuffer b : buffers) {
            all.put(b.duplicate());
        }
        return all.array();
    }

    private static void defineTypes(ElementImpl schema) {
        String[] reason = { "reason", "Reason", null, null, "Why it happened" };
        String[] optionalReason = { "reason", "Reason", OPTIONAL, null, "Why it happened" };
        String[] serviceName = { "serviceName", "String", null, null, "The service" };
        String[] topic = { "topic", "String", null, null, "The topic" };
        String[] exceptions = { "exceptions", "FieldException", OPTIONAL, UNBOUNDED,
            "Fields that could not be subscribed" };
        String[] resubscriptionId = { "resubscriptionId", "Int32", OPTIONAL, null,
            "The id the subscription was modified with" };

        sequence(schema, "Reason", "Source, code and category of a failure",
                new String[] { "source", "String", OPTIONAL, null, "Where it failed" },
                new String[] { "errorCode", "Int32", null, null, "The error code" },
                new String[] { "category", "String", OPTIONAL, null, "The error category" },
                new String[] { "description", "String", OPTIONAL, null, "What failed" },
                new String[] { "subcategory", "String", OPTIONAL, null, "Further detail" });
        sequence(schema, "FieldException", "A field that failed",
                new String[] { "fieldId", "String", null, null, "The field" },
                reason);

        // SESSION_STATUS
        sequence(schema, "SessionStarted", "The session has started");
        sequence(schema, "SessionStartupFailure", "The session failed to start",
                optionalReason);
        sequence(schema, "SessionTerminated", "The session has stopped", optionalReason);
        sequence(schema, "SessionConnectionUp", "A connection to a server is up",
                new String[] { "server", "String", null, null, "host:port of the server" });
        sequence(schema, "SessionConnectionDown", "A connection to a server is down",
                new String[] { "server", "String", null, null, "host:port of the server" });

        // ADMIN
        sequence(schema, "SlowConsumerWarning", "Events are queued faster than read");
        sequence(schema, "SlowConsumerWarningCleared", "The event queue has drained");
        sequence(schema, "DataLoss", "Data events were dropped",
                new String[] { "id", "String", null, null, "The dropped batch" },
                new String[] { "source", "String", null, null, "Where they were dropped" },
                new String[] { "numMessagesDropped", "Int32", null, null,
                    "How many were dropped" });

        // SERVICE_STATUS
        sequence(schema, "ServiceOpened", "The service is open", serviceName);
        sequence(schema, "ServiceOpenFailure", "The service could not be opened",
                serviceName, reason);
        sequence(schema, "ServiceRegistered", "The service is registered", serviceName);
        sequence(schema, "ServiceRegisterFailure", "The service could not be registered",
                serviceName, reason);
        sequence(schema, "ServiceUp", "The service is up", serviceName);
        sequence(schema, "ServiceDown", "The service is down", serviceName);
        sequence(schema, "ServiceAvailabilityInfo", "The servers the service is on",
                serviceName,
                new String[] { "serverAddresses", "String", OPTIONAL, UNBOUNDED,
                    "The servers" });

        // TOKEN_STATUS
        sequence(schema, "TokenGenerationSuccess", "A token was generated",
                new String[] { "token", "String", null, null, "The token" });
        sequence(schema, "TokenGenerationFailure", "No token was generated", reason);

        // REQUEST_STATUS
        sequence(schema, "RequestFailure", "The request failed", reason);

        // SUBSCRIPTION_STATUS
        sequence(schema, "SubscriptionStarted", "The subscription has started",
                exceptions, resubscriptionId);
        sequence(schema, "SubscriptionFailure", "The subscription failed",
                reason, exceptions, resubscriptionId);
        sequence(schema, "SubscriptionTerminated", "The subscription has ended", reason);

        // TOPIC_STATUS
        sequence(schema, "TopicCreated", "The topic was created", topic);
        sequence(schema, "TopicCreateFailure", "The topic could not be created", topic,
                reason);
        sequence(schema, "TopicSubscribed", "The topic has a subscriber", topic);
        sequence(schema, "TopicUnsubscribed", "The topic has no subscriber left", topic);
        sequence(schema, "TopicActivated", "The topic may be published", topic);
        sequence(schema, "TopicDeactivated", "The topic may not be published", topic);
        sequence(schema, "TopicRecap", "A recap of the topic is wanted", topic);
        sequence(schema, "TopicFailoverError", "The topic failed over with an error", topic,
                reason);

        // RESOLUTION_STATUS
        sequence(schema, "ResolutionSuccess", "The topic was resolved",
                new String[] { "resolvedTopic", "String", null, null, "The resolved topic" });
        sequence(schema, "ResolutionFailure", "The topic could not be resolved", reason);

        // A permission request a provider is asked to answer (AdminEventsUtil), and the answer,
        // built by ResponseEvent
        sequence(schema, "PermissionRequest", "Topics a user asks the provider for",
                new String[] { "topics", "String", OPTIONAL, UNBOUNDED, "The topics" },
                new String[] { "uuid", "Int32", OPTIONAL, null, "The user's id" },
                new String[] { "applicationId", "Int32", OPTIONAL, null, "The application's id" },
                new String[] { "seatType", "Int32", OPTIONAL, null, "The user's seat type" },
                new String[] { "userName", "String", OPTIONAL, null, "The user's name" },
                new String[] { "appName", "String", OPTIONAL, null, "The application's name" },
                new String[] { "hostName", "String", OPTIONAL, null, "The user's host" },
                new String[] { "deviceAddress", "String", OPTIONAL, null,
                    "The user's device address" });
        sequence(schema, "Permission", "Entitlements of one service",
                new String[] { "permissionService", "String", null, null, "The service" },
                new String[] { "eids", "Int32", OPTIONAL, UNBOUNDED, "The entitlement ids" });
        sequence(schema, "TopicPermission", "The answer for one topic", topic,
                new String[] { "result", "Int32", null, null, "0 when permitted" },
                new String[] { "resolvedTopic", "String", OPTIONAL, null, "The resolved topic" },
                new String[] { "permissions", "Permission", OPTIONAL, UNBOUNDED,
                    "Entitlements per service" },
                optionalReason);
        sequence(schema, "PermissionResponse", "Answer to a permission request",
                new String[] { "topicPermissions", "TopicPermission", OPTIONAL, UNBOUNDED,
                    "The answer per topic" });
        complexType(schema, "choiceType", "PermissionRequestOperation",
                "The messages of a permission request",
                new String[] { "PermissionRequest", "PermissionRequest", null, null,
                    "Topics a user asks the provider for" },
                new String[] { "PermissionResponse", "PermissionResponse", null, null,
                    "Answer to a permission request" });
    }

    private static void sequence(ElementImpl schema, String name, String description,
            String[]... elements) {
        complexType(schema, "sequenceType", name, description, elements);
    }

    private static void complexType(ElementImpl schema, String kind, String name,
            String description, String[]... elements) {
        ElementImpl type = (ElementImpl) schema.getChildByName(kind).appendElement();
        type.setElement("name", name);
        type.setElement("description", description);
        ElementImpl list = type.getChildByName("element");
        for (String[] e : elements) {
            ElementImpl element = (ElementImpl) list.appendElement();
            element.setElement("name", e[0]);
            element.setElement("type", e[1]);
            if (e[2] != null) {
                element.setElement("minOccurs", e[2]);
            }
            if (e[3] != null) {
                element.setElement("maxOccurs", e[3]);
            }
            element.setElement("description", e[4]);
        }
    }
}
