/*
 * Keeps one session's topics in two maps, by numeric id and by a service-name/topic-name key, and
 * keeps both maps in step through register. Topics are found or created from a topic string whose
 * service must already be known to the service registry, and new ones come from a TopicFactory.
 * Every public method is synchronized on the registry, and getTopics hands out a copy of the id
 * map.
 */
package com.zentaro.blpapi.impl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopicRegistry {
    private final HashMap<Long, TopicImpl> topicsById =
            new HashMap<Long, TopicImpl>();
    /** Dictionary of topics by key (service name/topic name) */
    private final HashMap<String, TopicImpl> topicsByName =
            new HashMap<String, TopicImpl>();
    private final TopicFactory factory;
    private final ServiceRegistry serviceRegistry;
    private final Logger log;

    /**
     * Both keys must be unused; the asserts check this only when assertions are enabled, and
     * otherwise put replaces the existing entry in that map.
     */
    private void register(TopicImpl topic) {
        assert null != topic;
        assert !topicsById.containsKey(topic.getTopicId());
        assert !topicsByName.containsKey(topic.getTopicString());

        topicsById.put(topic.getTopicId(), topic);
        topicsByName.put(topic.getTopicString(), topic);
    }

    public TopicRegistry(ServiceRegistry registry, int sessionId) {
        // The logger name ends with the session id, so each registry logs under its own name.
        factory = new TopicFactory(-1L);
        serviceRegistry = registry;
        log = LoggerFactory.getLogger(
                "blpapi.ProviderSession.TopicImplRegistry."
                        + Integer.toString(sessionId));
    }

    public synchronized TopicImpl getTopic(long topicId) {
        TopicImpl topic = null;
        if (topicsById.containsKey(topicId)) {
            topic = topicsById.get(topicId);
        }
        return topic;
    }

    /**
     * Parse failures and unknown services are logged and answered with null rather than thrown.
     */
    public synchronized TopicImpl getOrCreateTopic(String uts) {
        String serviceName;
        try {
            serviceName = TopicNameParser.getServiceName(uts);
        }
        catch (IllegalArgumentException e) {
            log.log(Level.WARNING, "Unable to extract service name from uts " + uts, e);
            return null;
        }

        RequestMessage service = serviceRegistry.getServiceByName(serviceName);
        if (null == service) {
            log.warning("Unable to create Topic on unknown service " + serviceName);
            return null;
        }

        String topicName;
        try {
            topicName = TopicNameParser.getTopicName(uts);
        }
        catch (IllegalArgumentException e) {
            log.log(Level.WARNING, "Unable to extract topic name from uts " + uts, e);
            return null;
        }

        // The key uses the service object's own name rather than the parsed text; a service named
        // svc with topic IBM gives svc/IBM.
        String key = service.name() + '/' + topicName;

        // An existing topic under the key is returned as is, so repeated calls give the same
        // object.
        if (topicsByName.containsKey(key)) {
            return topicsByName.get(key);
        }

        // The factory chooses the id here; register asserts it is not already used.
        TopicImpl topic = factory.createTopic(uts, key, service);
        register(topic);

        return topic;
    }

    /**
     * A topic already held under this id is returned even if its uts differs. A new id whose key
     * is already present replaces the topic held under that key in both maps.
     */
    public synchronized TopicImpl createTopic(String uts, long topicId) {
        if (topicsById.containsKey(topicId)) {
            return topicsById.get(topicId);
        }

        String serviceName;
        try {
            serviceName = TopicNameParser.getServiceName(uts);
        }
        catch (IllegalArgumentException e) {
            log.log(Level.WARNING, "Unable to extract service name from uts " + uts, e);
            return null;
        }

        RequestMessage service = serviceRegistry.getServiceByName(serviceName);
        if (null == service) {
            log.warning("Unable to create Topic on unknown service " + serviceName);
            return null;
        }

        String topicName;
        try {
            topicName = TopicNameParser.getTopicName(uts);
        }
        catch (IllegalArgumentException e) {
            log.log(Level.WARNING, "Unable to extract topic name from uts " + uts, e);
            return null;
        }

        String key = service.name() + '/' + topicName;

        // The old topic leaves both maps before the new one is registered, so register's checks
        // hold.
        TopicImpl previous = topicsByName.remove(key);
        if (null != previous) {
            topicsById.remove(previous.getTopicId());
        }

        TopicImpl topic = factory.createTopic(uts, key, topicId, service);
        register(topic);

        return topic;
    }

    public synchronized HashMap<Long, TopicImpl> getTopics() {
        // A copy, so callers can iterate it without holding the lock; the topics in it are shared.
        return new HashMap<Long, TopicImpl>(topicsById);
    }
}
