/*
 * Holds one topic's subscription attributes and moves them to and from an encoder or field
 * visitor, field by field, through the FIELDS table. encode visits all five fields in index order.
 * decode handles one field id per call: it assigns the two strings from the visitor's return and
 * leaves the visitor to fill the response code, alternate topics and permissions in place. The
 * constructor and reset both restore empty defaults.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class TopicInfo implements Attributes2 {

    public String getTopicString() {
        return this.topicString;
    }
    public SubscriptionFailureInfo getResponseCode() {
        return this.responseCode;
    }
    /**
     * Returns the list itself, so changes made through it are seen by the next encode.
     */
    public ArrayList<ServicePermissions> getPermissions() {
        return this.permissions;
    }

    /**
     * Always returns 0; the writer gets each value together with its FIELDS entry.
     */
    @Override
    public int encode(Encoder writer) {
        writer.visit(topicString, FIELDS[0]);
        writer.visit(responseCode, FIELDS[1]);
        writer.visit(uniqueTopicString, FIELDS[2]);
        writer.visit(alternateTopics, FIELDS[3]);
        writer.visit(permissions, FIELDS[4]);

        return 0;
    }
    public TopicInfo() {
        init();
    }
    public void setTopicString(String topicString) {
        this.topicString = topicString;
    }
    public void setUniqueTopicString(String uniqueTopicString) {
        this.uniqueTopicString = uniqueTopicString;
    }

    /**
     * Ids 0 to 4 map to the FIELDS entry at the same index; any other id yields null.
     */
    @Override
    public AttributeDefinition getAttributeInfo(int fieldId) {
        switch (fieldId) {
        case 0:
            return FIELDS[0];
        case 1:
            return FIELDS[1];
        case 2:
            return FIELDS[2];
        case 3:
            return FIELDS[3];
        case 4:
            return FIELDS[4];
        default:
            return null;
        }
    }

    /**
     * Unknown ids are skipped, and 0 is returned in every case.
     */
    @Override
    public int decode(FieldVisitor reader, int fieldId) {
        switch (fieldId) {
        case 0:
            topicString = reader.visit(topicString, FIELDS[0]);
            break;

        case 1:
            // The visitor's result is not assigned, so only the changes it makes to the existing
            // object are kept.
            reader.visit(responseCode, FIELDS[1]);
            break;

        case 2:
            uniqueTopicString = reader.visit(uniqueTopicString, FIELDS[2]);
            break;

        case 3:
            reader.visit(alternateTopics, FIELDS[3]);
            break;

        case 4:
            reader.visit(permissions, FIELDS[4]);
            break;

        default:
            break;
        }

        return 0;
    }

    @Override
    public void reset() {
        init();
    }

    /**
     * New objects are created on each call, so after reset no list or response object is shared
     * with one a caller obtained earlier.
     */
    private void init() {
        uniqueTopicString = "";
        topicString = "";
        responseCode = new SubscriptionFailureInfo();
        alternateTopics = new ArrayList<String>();
        permissions = new ArrayList<ServicePermissions>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused outright.
        throw new CloneNotSupportedException();
    }

    private String topicString;
    private SubscriptionFailureInfo responseCode;
    private String uniqueTopicString;
    private ArrayList<String> alternateTopics;
    private ArrayList<ServicePermissions> permissions;

    /**
     * Each entry's first argument equals its array index, which getAttributeInfo and decode rely
     * on when they index FIELDS by field id.
     */
    public static final AttributeDefinition[] FIELDS = {
        new AttributeDefinition(0, 4, "topicString"),
        new AttributeDefinition(1, 0, "responseCode",
                false),
        new AttributeDefinition(2, 4, "uniqueTopicString"),
        new AttributeDefinition(3, 4, "alternateTopicStrings",
                false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(4, 0, "permissions",
                false, new ServicePermissions(), Schema.Datatype.SEQUENCE) };
}
