/*
 * Keeps an ordered list of topic entries, each holding a topic, a correlation id, a status, a
 * resolution event and an optional timestamp. It also keeps an index from correlation id to list
 * position and a separate list of topic strings. Entries are only appended, so a position stored
 * in the index stays valid. Lookups by correlation id, insertion and topic-string additions hold
 * the instance lock, while the position-based accessors, getEntries, size and updateEntry do not
 * take it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopicListImpl {

    /**
     * Topic, correlation id and timestamp are fixed at construction, while status and resolution
     * change through the setters that updateEntry calls.
     */
    public static class TopicEntry {
        private String topic;
        private CorrelationID correlationId; 
        private int status;
        private EventImpl resolution;
        private Long timestamp;

        public TopicEntry(int status, String topic, CorrelationID correlationId) {
            this(status, topic, correlationId, null);
        }

        public TopicEntry(int status, String topic, CorrelationID correlationId, Long timestamp) {
            this.status = status;
            this.topic = topic;
            this.correlationId = correlationId;
            this.timestamp = timestamp;
        }

        public void setStatus(int newStatus) {
            status = newStatus;
        }

        public void setResolution(EventImpl newResolution) {
            this.resolution = newResolution;
        }

        String getTopic() {
            return topic;
        }

        CorrelationID getCorrelationId() {
            return correlationId;
        }

        int getStatus() {
            return status;
        }

        EventImpl getResolution() {
            return resolution;
        }

        Long getTimestamp() {
            return timestamp;
        }
    }

    // FIELDS
    
    private static final Logger LOGGER = LoggerFactory.getLogger("blpapi.TopicListImpl");
    private final int listId;
    private final ArrayList<TopicEntry> entries;
    /**
     * Maps each correlation id to its entry's position in entries, and insertEntry keeps it in
     * step with the list.
     */
    private final HashMap<CorrelationID, Integer> correlationIndex;
    private final ArrayList<String> topicStrings;
    /**
     * A per-instance monitor. A copy gets its own, so the copy and its source do not block each
     * other.
     */
    private final Object lock;

    // CREATORS
  
    public TopicListImpl(int id) {
        this.listId = id;
        this.entries = new ArrayList<TopicEntry>();
        this.correlationIndex = new HashMap<CorrelationID, Integer>();
        this.topicStrings = new ArrayList<String>();
        this.lock = new Object();
    }

    /**
     * Holds the source's lock while copying so the three collections are read consistently. The
     * lists and map are new, but they hold the same TopicEntry objects, so a status or resolution
     * change on an entry shows through both instances.
     */
    public TopicListImpl(TopicListImpl src) {
        synchronized (src.lock) {
            this.listId = src.listId;
            this.entries = new ArrayList<TopicEntry>(src.entries);
            this.correlationIndex = new HashMap<CorrelationID, Integer>(src.correlationIndex);
            this.topicStrings = new ArrayList<String>(src.topicStrings);
            this.lock = new Object();
        }
    }

    // ACCESSORS

    public ArrayList<TopicEntry> getEntries() {
        // The live list is returned, not a copy, and without taking the lock.
        return entries;
    }
    
    public int size() {
        return entries.size();
    }

    public CorrelationID getCorrelationIdAt(int index) {
        return entries.get(index).getCorrelationId();
    }

    /**
     * Finds the position and reads the entry under the lock. An unknown id is logged at SEVERE and
     * raises IllegalArgumentException after the lock is released, and getStatus2, getResolution
     * and getIndex follow the same pattern.
     */
    public String getTopic(CorrelationID cid) {
        synchronized (lock) {
            Integer index = correlationIndex.get(cid);
            if (index != null) {
                return entries.get(index).getTopic();
            }
        }

        LOGGER.log(Level.SEVERE, "Unknown correlation id");
        throw new IllegalArgumentException("Correlation id does not exist in the list");
    }

    public String getTopicAt(int index) {
        return entries.get(index).getTopic();
    }

    public int getStatus2(CorrelationID cid) {
        synchronized (lock) {
            Integer index = correlationIndex.get(cid);
            if (index != null) {
                return entries.get(index).getStatus();
            }
        }

        LOGGER.log(Level.SEVERE, "Unknown correlation id");
        throw new IllegalArgumentException("Correlation id does not exist in the list");
    }

    public int getStatusAt(int index) {
        return entries.get(index).getStatus();
    }

    public EventImpl getResolution(CorrelationID cid) {
        synchronized (lock) {
            Integer index = correlationIndex.get(cid);
            if (index != null) {
                return entries.get(index).getResolution();
            }
        }

        LOGGER.log(Level.SEVERE, "Unknown correlation id");
        throw new IllegalArgumentException("Correlation id does not exist in the list");
    }

    public EventImpl getResolutionAt(int index) {
        return entries.get(index).getResolution();
    }

    public int getIndex(CorrelationID cid) {
        synchronized (lock) {
            Integer index = correlationIndex.get(cid);
            if (index != null) {
                return index;
            }
        }

        LOGGER.log(Level.SEVERE, "Unknown correlation id");
        throw new IllegalArgumentException("Correlation id does not exist in the list");
    }

    // MODIFIERS

    public void add(String topic, CorrelationID cid) {
        insertEntry(new TopicEntry(listId, topic, cid));
    }

    public void addEntry(String topic, CorrelationID cid, Long timestamp) {
        insertEntry(new TopicEntry(listId, topic, cid, timestamp));
    }

    /**
     * A correlation id already present throws DuplicateCorrelationIDException before anything is
     * added, so the list is unchanged. Otherwise the entry is appended and its position, size
     * minus one, is recorded, both under the lock so the index and the list stay in step.
     */
    private void insertEntry(TopicEntry entry) {
        synchronized (lock) {
            Integer entryIndex = correlationIndex.get(entry.getCorrelationId());
            if (entryIndex != null) {
                throw new DuplicateCorrelationIDException(
                        "Correlation id " + entry.getCorrelationId() + 
                        " has already been used to add some other topic");
            }
    
            entries.add(entry);
            correlationIndex.put(entry.getCorrelationId(), entries.size()-1);
        }
    }

    /**
     * Null or empty strings are rejected before locking, and duplicates are not checked.
     */
    public void addTopicString(String topicString) {
        if (topicString == null || topicString.length() == 0) {
            throw new IllegalArgumentException("Empty string");
        }

        synchronized (lock) {
            topicStrings.add(topicString);
        }
    }

    /**
     * Takes no lock itself; updateEntryById calls it while already holding the lock.
     */
    public void updateEntry(int index, int status, EventImpl resolution) {
        TopicEntry entry = entries.get(index);
        entry.setResolution(resolution); 
        entry.setStatus(status); 
    }

    /**
     * Unlike the lookup methods, an unknown id here throws without logging.
     */
    public void updateEntryById(CorrelationID cid, int status, EventImpl resolution) {
        synchronized (lock) {
            Integer index = correlationIndex.get(cid);
            if (index == null) {
                throw new IllegalArgumentException("Correlation id does not exist in the list");
            }
            updateEntry(index, status, resolution);
        }
    }
}
