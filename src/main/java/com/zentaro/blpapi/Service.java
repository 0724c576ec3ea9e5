/*
 * Abstract service handle: it lists operations and event definitions by index, String or Name,
 * creates requests and events for the service, and prints its description.
 */
package com.zentaro.blpapi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public abstract class Service {
    /**
     * Protected, so instances come only from subclasses.
     */
    protected Service() {
    }

    public abstract String name();
    public abstract int numOperations();
    public abstract Operation getOperation(int index);
    public abstract Operation getOperation(String name);
    public abstract Operation getOperation(Name name);
    public abstract int numEventDefinitions();
    public abstract SchemaElementDefinition getEventDefinition(int index);
    public abstract SchemaElementDefinition getEventDefinition(String name);
    public abstract SchemaElementDefinition getEventDefinition(Name name);
    public abstract String authorizationServiceName();
    /**
     * Builds a request for the operation named by the string.
     */
    public abstract Request createRequest(String operation);
    public abstract Request createAuthorizationRequest();
    public abstract void print(OutputStream stream) throws IOException;
    public abstract void print(Writer writer) throws IOException;

    /**
     * Three factories produce publish, admin and response events; only the response event takes a
     * correlation ID.
     */
    public abstract Event createPublishEvent();

    public abstract Event createAdminEvent();

    public abstract Event createResponseEvent(CorrelationID correlationID);
}
