/*
 * Keeps mutable per-subscription state in a map from ServiceLookupRequest to TopicState, alongside
 * the SchemaDefinitions passed to setSession. Five setters create an entry for an unknown key: the
 * ones for subscription fields, resolved elements, topic prefix, topic suffix and paused. The
 * other setters update only existing entries and silently ignore unknown keys. Getters return
 * null, false or -1 for an unknown key, so an absent entry can look the same as a stored value.
 * containsTopic and lookupKey find entries from a bare topic string.
 */
package com.zentaro.blpapi.impl;

import java.util.HashMap;

/**
 * Holds per-topic state keyed by ServiceLookupRequest. The map is only created by setSession, so
 * every accessor throws NullPointerException until setSession has been called.
 */
public class SchemaHolder {
    /**
     * Pairs an element definition with an int array; both are stored by reference, not copied.
     */
    static class ResolvedElement {
        ElementDefinition element;
        int[]             ids;
        
        public ResolvedElement(ElementDefinition element, int[] ids) {
            this.element = element;
            this.ids     = ids;
        }
        public ElementDefinition getElement() {
            return element;
        }
        public int[] getIds() {
            return ids;
        }
    }
    
    static class TopicState {
        /**
         * The key this state was stored under; lookupKey returns this instance rather than the
         * probe it builds from a string.
         */
        final ServiceLookupRequest     key;
        String                        topic              = null;
        OperationImpl[]               subscriptionFields = null;
        String                        serviceName        = null;
        String                        serviceUri        = null;
        /**
         * Null until setSubscriptionId runs; unlike streamId, it has no numeric default.
         */
        Integer                       subscriptionId;
        String                        errorMessage       = null;
        ResolvedElement[]             resolvedElements      = null;
        LogConfig                     subscriptionHandler= null;
        /**
         * Starts at 0, so getPriority gives 0 for an entry whose priority was never set, and null
         * only for an unknown key or a stored null.
         */
        Integer                       priority           = new Integer(0); 
        /**
         * Defaults to 0 in an existing entry, while getStreamId returns -1 for an unknown key; the
         * two values tell those cases apart.
         */
        int                           streamId;
        boolean                       flagged;
        String                        topicPrefix = null;
        String                        topicSuffix = null;
        boolean                       paused = false;
        
        public TopicState(ServiceLookupRequest key) {
            this.key = key;
        }
        
        TopicState(ServiceLookupRequest key, OperationImpl[] subscriptionFields) {
            this(key);
            this.subscriptionFields = subscriptionFields;
        }
        
        TopicState(ServiceLookupRequest key, ResolvedElement[] resolvedElements) {
            this(key);
            this.resolvedElements = resolvedElements;
        }
    }
    
    
    private HashMap<ServiceLookupRequest, TopicState> entries;
    private SchemaDefinitions session;
    
    public void setSession(SchemaDefinitions session) {
        this.session = session;
        // Replaces the whole map, so calling setSession again drops every stored entry.
        this.entries = new HashMap<ServiceLookupRequest, TopicState>();
    }

    public void setSubscriptionFields(ServiceLookupRequest key,
            OperationImpl[] subscriptionFields) {
        // Creates the entry when it is missing, using the constructor that sets only the
        // subscription fields; otherwise only that field changes.
        TopicState state = entries.get(key);
        if(state == null) {
            TopicState ng = new TopicState(key, subscriptionFields);
            entries.put(key, ng);
        }
        else {
            state.subscriptionFields = subscriptionFields;
        }
    }
    
    public void setResolvedElements(ServiceLookupRequest key,
            ResolvedElement[] resolvedElements) {
        TopicState state = entries.get(key);
        // Same create-or-update pattern as setSubscriptionFields, applied to the resolved
        // elements.
        if(state == null) {
            TopicState ng = new TopicState(key, resolvedElements);
            entries.put(key, ng);
        }
        else {
            state.resolvedElements = resolvedElements;
        }
    }
    
    public void setTopic(ServiceLookupRequest key, String topic) {
        TopicState state = entries.get(key);
        // An unknown key is ignored; one of the entry-creating setters must run first for the
        // topic to be kept.
        if(state != null) {
            state.topic = topic;
        }
    }

    public void setPriority(ServiceLookupRequest key, Integer priority) {
        TopicState state = entries.get(key);
        // Accepts null, after which getPriority returns null even though the entry exists.
        if(state != null) {
            state.priority = priority;
        }
    }
    
    public void setStreamId(ServiceLookupRequest key, int streamId) {
        TopicState state = entries.get(key);
        if(state != null) {
            state.streamId = streamId;
        }
    }
    
    public void setFlagged(ServiceLookupRequest key, boolean flagged) {
        TopicState state = entries.get(key);
        if(state != null) {
            state.flagged = flagged;
        }
    }
    
    public void setServiceName(ServiceLookupRequest key, String serviceName) {
        TopicState state = entries.get(key);
        if(state != null) {
            state.serviceName = serviceName;
        }
    }

    public String getServiceName(ServiceLookupRequest  key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.serviceName;
    }

    public void setServiceUri(ServiceLookupRequest key, String serviceUri) {
        TopicState state = entries.get(key);
        if(state != null) {
            state.serviceUri = serviceUri;
        }
    }
    
    public String getServiceUri(ServiceLookupRequest  key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.serviceUri;
    }
    
    public void setSubscriptionId(ServiceLookupRequest key, int subscriptionId) {
        TopicState state = entries.get(key);
        if(state != null) {
            // The int is autoboxed into the Integer field, so getSubscriptionId is non-null from
            // here on.
            state.subscriptionId = subscriptionId;
        }
    }
    
    public Integer getSubscriptionId(ServiceLookupRequest  key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.subscriptionId;
    }

    public void setErrorMessage(ServiceLookupRequest key, String errorMessage) {
        TopicState state = entries.get(key);
        if(state != null) {
            state.errorMessage = errorMessage;
        }
    }
    
    public String getErrorMessage(ServiceLookupRequest  key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.errorMessage;
    }
    
    public void setSubscriptionHandler(ServiceLookupRequest key,
            LogConfig subscriptionHandler){
        TopicState state = entries.get(key);
        if(state != null) {
            state.subscriptionHandler = subscriptionHandler;
        }
    }

    public String getTopic(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.topic;
    }
    
    public void setTopicPrefix(ServiceLookupRequest key, String topicPrefix) {
        TopicState state = entries.get(key);
        // Creates the entry when it is missing, so a prefix can be stored before any other state
        // for the key.
        if(state == null) {
            state = new TopicState(key);
            entries.put(key, state);
        }
        state.topicPrefix = topicPrefix; 
    }
    
    public void setTopicSuffix(ServiceLookupRequest key, String topicSuffix) {
        TopicState state = entries.get(key);
        if(state == null) {
            state = new TopicState(key);
            entries.put(key, state);
        }
        state.topicSuffix = topicSuffix;
    }
    
    public String getTopicPrefix(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.topicPrefix;
    }

    public String getTopicSuffix(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.topicSuffix;
    }

    public void setPaused(ServiceLookupRequest key, boolean paused) {
        TopicState state = entries.get(key);
        // Same create-on-missing pattern as the prefix and suffix setters.
        if(state == null) {
            state = new TopicState(key);
            entries.put(key, state);
        }
        state.paused = paused;
    }

    public boolean getPaused(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        // An unknown key reads as not paused.
        return state == null ? false : state.paused;
    }
    
    public int getStreamId(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        // -1 marks an unknown key; a known entry whose stream id was never set returns 0.
        return state == null ? -1 : state.streamId;
    }
    
    public boolean getFlagged(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? false : state.flagged;
    }
    
    public LogConfig getSubscriptionHandler(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.subscriptionHandler;
    }
    
    public SchemaDefinitions getSession() {
        return session;
    }
    
    public OperationImpl[] getSubscriptionFields(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.subscriptionFields;
    }

    public ResolvedElement[] getResolvedElements(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.resolvedElements;
    }
    
    public Integer getPriority(ServiceLookupRequest key) {
        TopicState state = entries.get(key);
        return state == null ? null : state.priority;
    }
    
    /**
     * Wraps the string in a new ServiceLookupRequest, so matching follows that class's equals and
     * hashCode.
     */
    public boolean containsTopic(String topic) {
        return(entries.containsKey(new ServiceLookupRequest(topic)));
    }

    
    public ServiceLookupRequest lookupKey(String topic) {
        // Returns the key held in the map, not the probe, so callers get the same instance the
        // setters were given; the result is null when no entry matches.
        TopicState state =  entries.get(new ServiceLookupRequest(topic));
        ServiceLookupRequest key = null; 
        if (null != state) {
            key = state.key;
        }
        return key;
    }
}
