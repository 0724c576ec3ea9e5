/*
 * Holds one pair of subscription handle and topic, encodes both attributes in id order and decodes
 * whichever one the visitor names. After construction or reset the handle is 0 and the topic is
 * empty, so equals and hashCode meet a null topic only if setTopic or decode stores one. Both
 * methods use both fields, so entries with the same handle and topic compare equal inside lists or
 * hash sets.
 */
package com.zentaro.blpapi.impl;

/**
 * One item of a resubscription request: the handle of the current subscription, attribute id 0,
 * and the new topic string, attribute id 1.
 */
public final class ResubscriptionEntry implements Attributes2 {

    private long subscriptionHandle;
    private String topic;

    public static final AttributeDefinition[] DEFINITIONS = {
        new AttributeDefinition(0, 1, "subscriptionHandle", false),
        new AttributeDefinition(1, 4, "topic", false)
    };

    public ResubscriptionEntry() { init(); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() { init(); }

    public final AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0: return DEFINITIONS[0];
            case 1: return DEFINITIONS[1];
            default: return null;
        }
    }

    public final int encode(Encoder enc) {
        enc.visit(this.subscriptionHandle, DEFINITIONS[0]);
        enc.visit(this.topic, DEFINITIONS[1]);
        return 0;
    }

    public final int decode(FieldVisitor vis, int which) {
        switch (which) {
            // Each call sets only the attribute named by which; the other field keeps its current
            // value.
            case 0: this.subscriptionHandle = vis.visit(this.subscriptionHandle, DEFINITIONS[0]); break;
            case 1: this.topic = vis.visit(this.topic, DEFINITIONS[1]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + which);
        }
        return 0;
    }

    public final void setSubscriptionHandle(long val) { this.subscriptionHandle = val; }
    public final void setTopic(String val) { this.topic = val; }
    public final long getSubscriptionHandle() { return this.subscriptionHandle; }
    public final String getTopic() { return this.topic; }

    private void init() {
        this.subscriptionHandle = 0;
        // An empty, non-null topic, because equals and hashCode call methods on topic and would
        // throw on null.
        this.topic = new String();
    }

    /**
     * Value equality, so that ResubscriptionInfo.equals can compare its lists.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ResubscriptionEntry) {
            ResubscriptionEntry rhs = (ResubscriptionEntry) obj;
            // Uses the same two fields as hashCode, so equal entries always hash alike.
            return subscriptionHandle == rhs.subscriptionHandle && topic.equals(rhs.topic);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit handle into an int by XOR of its high and low halves, then mixes in the
        // topic: handle 5 with topic "" gives 31 * 5 + 0 = 155.
        return 31 * (int) (subscriptionHandle ^ (subscriptionHandle >>> 32)) + topic.hashCode();
    }
}
