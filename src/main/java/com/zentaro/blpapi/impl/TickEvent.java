/*
 * A subscription data event that holds an ordered list of topic and data pairs. addTopicData
 * appends entries, and createIterator returns a cursor over the same list that turns each entry
 * into an EventImpl carrying its element data and correlation ID. eventType always reports
 * SUBSCRIPTION_DATA, and isValid always returns true.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.ArrayList;

public class TickEvent extends EventBase {
    /**
     * Shared by addTopicData, getTopicDataList and every iterator. getTopicDataList returns this
     * list itself, so changes made through it are seen everywhere.
     */
    private final ArrayList<TopicDataEntry> topicDataList = new ArrayList<TopicDataEntry>();
    
    /**
     * Pairs a topic with its data. Every getter except getTopic reads through to the
     * TopicDataInfo.
     */
    static class TopicDataEntry {
        private final TopicImpl topic;
        private final TopicDataInfo info;
        public TopicDataEntry(TopicImpl topic,TopicDataInfo info) {
            this.topic = topic;
            this.info = info;
        }
        public TopicImpl getTopic() {
            return topic;
        }
        public int getStatusCode() {
            return info.getStatusCode();
        }
        public ElementImpl getElementData() {
            return info.getElementData();
        }
        public Integer getSequenceNumber() {
            return info.getSequenceNumber();
        }
        public CorrelationID correlationID() {
            return info.correlationID();
        }
    }
    
    static class TopicDataInfo {
        private final ElementImpl elementData;
        private int statusCode;
        private Integer sequenceNumber;
        private CorrelationID correlationId;
        
        /**
         * The three-argument form leaves the correlation ID null.
         */
        public TopicDataInfo(ElementImpl elementData,int statusCode,
                Integer sequenceNuumber)
        {
            this(elementData, statusCode, sequenceNuumber, null);
        }
        
        public TopicDataInfo(ElementImpl elementData, int statusCode,
                Integer sequenceNuumber, CorrelationID correlationId)
        {
            this.elementData = elementData;
            this.statusCode  = statusCode;
            this.sequenceNumber = sequenceNuumber;
            this.correlationId = correlationId;
        }
        
        public int getStatusCode()
        {
            return statusCode;
        }
        
        public ElementImpl getElementData() {
            return elementData;
        }
        
        public Integer getSequenceNumber() {
            return sequenceNumber;
        }
        
        public CorrelationID correlationID() {
            return correlationId;
        }
    }
    
    public TickEvent() {
        super();
    }
    
    @Override
    public Event.EventType eventType() {
        return Event.EventType.SUBSCRIPTION_DATA;
    }
    
    public ArrayList<TopicDataEntry> getTopicDataList() {
        return topicDataList;
    }
    
    @Override
    public boolean isValid() {
        return true;
    }
    
    public void addTopicData(TopicImpl topic,
            TopicDataInfo topicdataInfo)
    {
        topicDataList.add(new TopicDataEntry(topic, topicdataInfo));
    }
    
    @Override
    protected SubscriptionIterator createIterator() {
        return new SubscriptionDataIterator();
    }
    
    
    
    /**
     * The cursor starts on the first entry and stays valid while index is below the list size.
     */
    private final class SubscriptionDataIterator implements SubscriptionIterator {
        private int index;
        SubscriptionDataIterator() {
            index = 0;
        }
        
        public boolean isValid() {
            int size = size();
            return index < size;
        }
        
        /**
         * Advances first and then tests. With two entries, the first call moves to index 1 and
         * returns true, and the second moves to 2 and returns false.
         */
        public boolean next() {
            ++index;
            int size = size();
            return index < size;
        }
        
        /**
         * Call only while isValid is true; past the end, ArrayList.get throws
         * IndexOutOfBoundsException. A new EventImpl is built on each call from only the element
         * data and the correlation ID, so the entry's topic, status code and sequence number are
         * not carried over.
         */
        public EventImpl current() {
            ArrayList<TopicDataEntry> l = getTopicDataList();
            TopicDataEntry e = l.get(index);
            return new EventImpl(e.getElementData(), e.correlationID(), null, null);
        }
        
        /**
         * Reads the live list on each call, so entries added after the iterator was created extend
         * the iteration.
         */
        private int size() {
            ArrayList<TopicDataEntry> l = getTopicDataList();
            return l != null ? l.size() : 0;
        }
    }
}
