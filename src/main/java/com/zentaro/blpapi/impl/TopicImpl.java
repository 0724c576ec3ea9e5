/*
 * Per-topic state shared across threads. It holds the name strings, a fixed correlation value, a
 * create count, an active flag and a sequence counter kept in atomics, plus a subscription status
 * that changes only under the instance lock. The control-topic flag is worked out once in the
 * constructor from the topic string. The sequence number can be raised monotonically with
 * advanceSequenceNumber, bumped with incrementSequenceNumber or replaced outright with
 * swapSequenceNumber.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Topic;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class TopicImpl
implements Topic
{
    
    /**
     * Volatile, so a name replaced by setTopicName is visible to other threads without locking.
     */
    private volatile String topicName;
    private String topicString;
    /**
     * Boxed once in the constructor, so getTopicId returns the same Long instance on each call.
     */
    private final Long correlationValue;
    private AtomicInteger subscribeCount;
    private AtomicBoolean active;
    private AtomicInteger sequenceNumber;
    private RequestMessage service;
    private SubscriptionStatus subscriptionStatus;
    private boolean isSystemTopicFlag;
    private SequenceNumberType sequenceNumberType;
    
    
    public enum SequenceNumberType {
        SEQUENCE_NUMBER_NOT_SET,
        LOCAL_SEQUENCE_NUMBER,
        GLOBAL_SEQUENCE_NUMBER
    };
    public enum SubscriptionStatus {
        SUBSCRIBED,
        MAY_BE_SUBSCRIBED,
        NOT_SUBSCRIBED
    };
    
    public TopicImpl(String topicName, String topicString,
            long correlationValue, RequestMessage service)
    {
        this.topicName = topicName;
        this.topicString = topicString;
        this.correlationValue = new Long(correlationValue);
        this.subscribeCount = new AtomicInteger(0);
        this.active = new AtomicBoolean(false);
        this.sequenceNumber = new AtomicInteger(0);
        this.service = service;
        this.subscriptionStatus = TopicImpl.SubscriptionStatus.NOT_SUBSCRIBED;
        // Computed once from the topic string passed in and never recomputed.
        this.isSystemTopicFlag = TopicNameParser.isControlTopic(this.topicString);
        this.sequenceNumberType = SequenceNumberType.SEQUENCE_NUMBER_NOT_SET;
    }
    
    public String getTopicName()
    {
        return topicName;
    }
    
    public String getTopicString()
    {
        return topicString;
    }
    
    public Long getTopicId()
    {
        return correlationValue;
    }
    
    public boolean hasSubscribers ()
    {
        // True exactly when isPendingCreation is, since both test the same counter.
        return subscribeCount.get() != 0;
    }
    
    public int incrementSubscribeCount ()
    {
        // Returns the count after the increment. The count goes back down only through
        // resetCreation, which sets it to 0.
        return subscribeCount.incrementAndGet();
    }
    
    /**
     * The count above is raised by each completed create of this topic. A topic the session only
     * knows from a resolution or a subscription has a count of 0: it is resolved, not created.
     */
    public boolean isResolved()
    {
        return subscribeCount.get() == 0;
    }
    
    /**
     * A created topic has to be created again on the connections that come up after a failover.
     */
    public boolean isPendingCreation()
    {
        return subscribeCount.get() != 0;
    }
    
    /**
     * Forgets the completed creates, for a topic whose creation failed on failover.
     */
    public void resetCreation()
    {
        subscribeCount.set(0);
    }
    
    public boolean isActive()
    {
        return active.get();
    }
    
    public RequestMessage service()
    {
        return service;
    }
    public SequenceNumberType getSequenceNumberType()
    {
        return sequenceNumberType;
    }
    public boolean checkSystemTopic()
    {
        return isControlTopic();
    }
    
    public boolean isControlTopic()
    {
        return isSystemTopicFlag;
    }
    
    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }
    
    // raises the sequence number to seqNum unless it is already at least that high
    public int advanceSequenceNumber (int seqNum)
    {
        // Fast path: a counter already at or above seqNum is returned unchanged, so this method
        // never lowers it.
        if (this.sequenceNumber.get() >= seqNum) {
            return this.sequenceNumber.get();
        }
        boolean ret;
        int lastSeqNum = this.sequenceNumber.get();
        // Example: with the counter at 3 and seqNum 7, compareAndSet(3, 7) succeeds and 7 is
        // returned. If another thread raised it to 9 in between, the swap fails, 9 is above 7, and
        // the loop ends returning 9. If it had moved only to 5, the loop retries with 5 as the
        // expected value.
        do {
            ret = this.sequenceNumber.compareAndSet(lastSeqNum, seqNum);
            lastSeqNum = this.sequenceNumber.get();
        } while (ret == false && lastSeqNum <= seqNum);
        return lastSeqNum;
    }
    
    public void setSequenceNumberType(SequenceNumberType seqNumType)
    {
        sequenceNumberType = seqNumType;
    }
    
    public void setActive(boolean active)
    {
        this.active.set(active);
    }
    
    /**
     * A seqNum of 0 moves the counter from 0 to 1 and returns 1; if the counter is not 0, its
     * value is returned unchanged. Any other seqNum is added, so 4 plus 2 returns 6, and a
     * negative seqNum lowers the counter.
     */
    public int  incrementSequenceNumber(int seqNum)
    {
        if (seqNum == 0) {
            return this.sequenceNumber.compareAndSet(0, 1) ? 1 : this.sequenceNumber.get();
        }
        return this.sequenceNumber.addAndGet(seqNum);
    }
    
    /**
     * Returns the previous value. With the counter at 9, swapSequenceNumber(0) returns 9 and
     * leaves 0.
     */
    public int  swapSequenceNumber(int seqNum)
    {
        return this.sequenceNumber.getAndSet(seqNum);
    }
    
    public void clearService()
    {
        service = null;
    }
    
    /**
     * Apart from the constructor, subscriptionStatus is touched only here and in getAndSetStatus,
     * both under the instance lock, so the two are atomic with respect to each other. Comparing by
     * identity is exact for enum constants.
     */
    boolean compareAndSetStatus(SubscriptionStatus expected, SubscriptionStatus newVal) {
        synchronized (this) {
            if (expected == this.subscriptionStatus) {
                this.subscriptionStatus = newVal;
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    SubscriptionStatus getAndSetStatus(SubscriptionStatus newVal) {
        synchronized (this) {
            SubscriptionStatus ret = this.subscriptionStatus;
            this.subscriptionStatus = newVal;
            return ret;
        }
    }
    
    /**
     * Always false for this class.
     */
    public boolean isRestricted()
    {
        return false;
    }
    
    
    /**
     * Unboxes the Long. Any negative correlation value counts as invalid; zero does not.
     */
    public boolean hasInvalidCorrelationId() {
        return correlationValue < 0;
    }
}
