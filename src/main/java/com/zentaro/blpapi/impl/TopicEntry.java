/*
 * Mutable record of one requested topic as it moves through resolution and creation. The requested
 * string and correlation id are fixed. The resolved string, topic id, result event, status and
 * service are filled in through setters by the topic manager. A new entry starts UNRESOLVED with
 * no service, and its resolved string equals the requested one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.ResolutionList;

final class TopicEntry
{
    private final String          topic;
    /**
     * Replaced by the resolver's string on successful resolution. toString prefers it only when it
     * is non-null and non-empty, so an empty string falls back to topic.
     */
    private String          resolvedTopic;
    private final CorrelationID         correlationId;
    /**
     * May be null; a null id leaves result event sequence numbers unset, and request-level create
     * failures report only entries whose id is null.
     */
    private Long                        topicId;
    private EventImpl                 topicEvent;
    private ResolutionList.Status       status;
    private RequestMessage              service;
    
    public TopicEntry(String topic, CorrelationID correlationId, Long topicId)
    {
        this.topic = topic;
        this.resolvedTopic = topic;
        this.correlationId = correlationId;
        this.topicId = topicId;
        this.status = ResolutionList.Status.UNRESOLVED;
        this.service = null;
    }

    public String getTopic()
    {
        return topic;
    }
    public CorrelationID getCorrelationId()
    {
        return correlationId;
    }
    public Long getTopicId()
    {
        return topicId;
    }
       
    public EventImpl getTopicEvent()
    {
        return topicEvent;
    }
    public ResolutionList.Status getStatus()
    {
        return status;
    }

    public String getResolvedTopic()
    {
        return resolvedTopic;
    }

    public RequestMessage getService()
    {
        return service;
    }
    
  
    public void setTopicId(Long topicId)
    {
        this.topicId = topicId;
    }
    
    public void setTopicEvent(EventImpl topicEvent)
    {
        this.topicEvent = topicEvent;
    }
    
    public void setStatus(ResolutionList.Status status)
    {
        this.status = status;
    }
    
    public void setResolvedTopic(String resolvedTopic)
    {
        this.resolvedTopic = resolvedTopic;
    }
    
    public void setService(RequestMessage service)
    {
        this.service = service;
    }
    
    
    public String toString ()
    {
        if (resolvedTopic != null && resolvedTopic.length() > 0) {
            return resolvedTopic;
        }
        return topic;
    }
    
    
}
