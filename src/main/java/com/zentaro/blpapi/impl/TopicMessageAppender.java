/*
 * Builds a tick event by appending per-topic messages for one service. Without a schema, messages
 * are created from the service's event definitions. For restricted services, they become entries
 * in the "events" array of a single named request created on the first append. appendRecapMessage
 * adds recap elements under the reserved type ids 9999 and 10000. Every append first fixes or
 * checks the topic's sequence-number mode, then passes a TopicDataInfo to addTopicData.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.util.ArrayList;

public class TopicMessageAppender extends TickEvent {
    private static final Name TOPIC_NAME = Name.getName("TOPIC");
    private final RequestMessage service;
    private final int schemaVersion;
    private final boolean schemaBased;
    private final boolean adminEvent;
    private RequestImpl request;
    private ArrayList<Integer> recapIndices;

    public TopicMessageAppender(RequestMessage service) {
        this(service, false);
    }

    public TopicMessageAppender(RequestMessage service, boolean adminEvent) {
        this.service = service;
        this.schemaVersion = service.getServiceIndex();
        // The restricted flag selects the request-based path in appendMessage.
        this.schemaBased = service.isRestricted();
        this.adminEvent = adminEvent;
        this.request = null;
        this.recapIndices = new ArrayList<>();
    }

    public void appendMessage(TopicImpl topic, Name messageType, Integer sequenceNumber) {
        // A null topic or one without subscribers is rejected as "Invalid Topic".
        if (topic != null && topic.hasSubscribers()) {
            this.applySequenceNumber(topic, sequenceNumber);
            ElementImpl message;
            int typeId;
            if (!this.isSchemaBased()) {
                ElementDefinition definition = this.service.findEventDefinition(messageType);
                if (definition == null) {
                    throw new NotFoundException("Invalid message type name " + messageType);
                }

                typeId = definition.getId();
                // These two ids are reserved for the recap entries that appendRecapMessage
                // creates.
                if (typeId == 9999 || typeId == 10000) {
                    throw new IllegalArgumentException("appendMessage is not for recap message. Please use appendRecapMessage");
                }

                message = ElementFactory.createElement(definition, false);
            } else {
                // The first append creates the request for messageType; later appends must use the
                // same type name, so one event carries only one message type on this path.
                if (this.request == null) {
                    try {
                        this.request = this.service.createNamedRequest(messageType);
                    } catch (NotFoundException e) {
                        throw new NotFoundException("Invalid message type name " + messageType, e);
                    }
                } else if (!this.request.getOperation().name().equals(messageType)) {
                    throw new IllegalArgumentException("Can not append message of type " + messageType + ", expecting type " + this.request.getOperation().name());
                }

                message = this.request.findElement("events").appendNewElement();
                // When the new choice element defines a TOPIC field, it is filled with the topic
                // string.
                if (message.isChoiceType() && message.getSchemaType().findElementByName(TOPIC_NAME) != null) {
                    message.setElement(TOPIC_NAME, topic.getTopicString());
                }

                typeId = message.getDefinition().getId();
            }

            this.addTopicData(topic, new TopicDataInfo(message, typeId, sequenceNumber));
        } else {
            throw new IllegalArgumentException("Invalid Topic");
        }
    }

    /**
     * The first call fixes the mode: a null number selects local, a non-null one global. If a
     * topic first got 5, a later null throws; if it first got null, a later 5 throws.
     */
    private void applySequenceNumber(TopicImpl topic, Integer sequenceNumber) {
        if (topic.getSequenceNumberType() == TopicImpl.SequenceNumberType.SEQUENCE_NUMBER_NOT_SET) {
            topic.setSequenceNumberType(sequenceNumber == null ? TopicImpl.SequenceNumberType.LOCAL_SEQUENCE_NUMBER : TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER);
        } else {
            if (topic.getSequenceNumberType() == TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER && sequenceNumber == null) {
                throw new IllegalArgumentException("Sequence Number not provided for topic needing global sequence number. Topic uts = " + topic.getTopicName());
            }

            if (topic.getSequenceNumberType() == TopicImpl.SequenceNumberType.LOCAL_SEQUENCE_NUMBER && sequenceNumber != null) {
                throw new IllegalArgumentException("Sequence Number provided for topic not needing global sequence number. Topic uts = " + topic.getTopicName());
            }
        }

    }

    public void appendRecapMessage(TopicImpl topic, Integer sequenceNumber, CorrelationID cid) {
        if (adminEvent) {
            throw new IllegalArgumentException("No recap for admin event");
        }

        // Without a correlation id, the auth service URI names the recap definition and the type
        // is 10000; with one, the auth URI is used and the type is 9999.
        int recapTypeId = 0;
        String className;
        if (cid == null) {
            className = this.service.getAuthServiceUri();
            recapTypeId = 10000;
        } else {
            className = this.service.getAuthUri();
            recapTypeId = 9999;
        }

        if (className == null) {
            throw new IllegalArgumentException("The service schema does not support recap");
        }
        else {
            this.applySequenceNumber(topic, sequenceNumber);
            Name tmpName = new Name(className);
            ElementDefinition d = this.service.findEventDefinition(tmpName);
            if (d == null) {
                throw new NotFoundException("Invalid recap message type name " + tmpName);
            }
            else {
                ElementImpl message = ElementFactory.createElement(d, false);
                TopicDataInfo info = new TopicDataInfo(message, recapTypeId, sequenceNumber, cid);
                if (cid != null) {
                    // Records the list size taken before this recap is added, only for recaps tied
                    // to a correlation id.
                    int recapSize = this.getTopicDataList().size();
                    this.recapIndices.add(recapSize);
                }

                this.addTopicData(topic, info);
            }
        }
    }

    /**
     * Uses the entry at size − 1, so at least one message must have been appended first.
     */
    public ElementImpl getLastMessage() {
        int lastIndex = this.getTopicDataList().size();
        return ((TickEvent.TopicDataEntry) this.getTopicDataList().get(lastIndex - 1)).getElementData();
    }

    public RequestImpl getRequest() {
        return this.request;
    }

    public boolean isSchemaBased() {
        return this.schemaBased;
    }

    /**
     * Returns the field itself, so callers see and can change later additions.
     */
    public ArrayList<Integer> getRecapIndices() {
        return this.recapIndices;
    }

    public boolean hasRecapIndices() {
        return this.recapIndices.size() != 0;
    }
}
