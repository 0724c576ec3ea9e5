package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

/**
 * This class contains the information for a request together with the
 * connection it belongs to.
 */
public class SessionRequest {
    /**
     * The connection also carries the session id, correlation id and current request message; the
     * getters below read those from it on every call.
     */
    private Tick connection;
    private String serviceName;
    private String requestType;
    private String userLabel;
    /**
     * Boxed, so the priority may be null, and callers that unbox it must allow for that.
     */
    private Integer priority;

    /**
     * Constructs a <code>SessionRequest</code> from the supplied information.
     * @param connection the connection of this request
     * @param serviceName the name of the service of this request
     * @param requestType the type of the request
     * @param userLabel the user defined label associated with the request
     * @param priority the priority of the request
     */

    public SessionRequest(Tick connection, String serviceName, String requestType,
            String userLabel, Integer priority) {
        this.connection = connection;
        this.serviceName = serviceName;
        this.requestType = requestType;
        this.userLabel = userLabel;
        this.priority = priority;
    }

    /**
     * Gets the connection of the request.
     * @return the connection
     */
    public Tick getConnection() {
        return connection;
    }

    /**
     * Gets the name of the service for the request/subscription
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Gets the type of request/subscription
     * @return the request type string
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * Gets the user label
     * @return the request label
     */
    public String getUserLabel() {
        return userLabel;
    }

    /**
     * Gets the current request priority
     * @return the request priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Get the session identifier string of the connection.
     * @return the session id.
     */
    public String getSessionId() {
        // Nothing checks the connection in the constructor, so a null connection only fails here
        // and in the other delegating getters.
        return connection.getSubscriptionString();
    }

    /**
     * Gets the correlation id for the request.
     * @return the correlation id
     */
    public CorrelationID getCorrelationId() {
        return connection.getCorrelationId();
    }

    /**
     * Gets the current request message associated with this request
     * @return the request message
     */
    public RequestMessage getRequestMessage() {
        return connection.getContext();
    }

    /**
     * Sets the supplied request message on the connection of this request.
     * @param requestMessage the request message.
     */
    public void submit(RequestMessage requestMessage) {
        // This replaces the message held by the connection itself, so every SessionRequest built
        // on the same connection sees the new message.
        connection.setContext(requestMessage);
    }
}
