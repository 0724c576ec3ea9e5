/*
 * Keeps payloads scheduled at non-negative long times in a TreeMap from time to a bucket, each
 * bucket being a doubly linked list of handles for that time. schedule adds a handle and reports
 * whether it became the new earliest time, and cancel unlinks a handle. extractUpTo removes every
 * bucket due by a given time and returns an iterator over the joined handles. Map and list changes
 * happen while holding the queue's lock, while each handle guards its registered flag with its own
 * lock.
 */
package com.zentaro.blpapi.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TimeQueue {
    
    /**
     * Within a bucket, links run from head through prev toward tail, so walking from head yields
     * the newest handle first; tail.prev and head.next are null.
     */
    static class TimeQueueBucket {
        TimeQueueHandle head; // most recently appended
        TimeQueueHandle tail; // first appended

        public void append(TimeQueueHandle h) 
            throws IllegalArgumentException {
            if (h == null) {
                throw new IllegalArgumentException("Null timequeue handle");
            }
            h.register();
            if (head == null) {
                tail = h;
                head = h;
                return;
            }
            head.next = h;
            h.prev = head;
            h.next = null;
            head = h;
        }

        /**
         * Links the other bucket after this one's tail, so a walk from head via prev covers this
         * bucket and then the other. It takes over the other's tail and leaves the other empty.
         * Both buckets must be non-empty, or this throws NullPointerException.
         */
        public void appendAll(TimeQueueBucket timeQueueBucket) {
            tail.prev = timeQueueBucket.head;
            timeQueueBucket.head.next = tail;
            tail = timeQueueBucket.tail;
            timeQueueBucket.tail = null;
            timeQueueBucket.head = null;
        }

        /**
         * Takes the newest handle (head) and unregisters it, which also clears its links; returns
         * null on an empty bucket.
         */
        public TimeQueueHandle popFirst() {
            TimeQueueHandle firstHandle = head;
            if (head != null) {
                assert firstHandle.isRegistered();
                head = head.prev;
                if (head == null) {
                    tail = null;
                } else {
                    head.next = null;
                }
                firstHandle.unregister();
            }
            return firstHandle;
        }

        /**
         * Takes the oldest handle (tail); returns null on an empty bucket.
         */
        public TimeQueueHandle popLast() {
            TimeQueueHandle lastHandle = tail;
            if (tail != null) {
                assert lastHandle.isRegistered();
                tail = tail.next;
                if (tail == null) {
                    head = null;
                } else {
                    tail.prev = null;
                }
                lastHandle.unregister();
            }
            return lastHandle;
        }

        public void remove(TimeQueueHandle handle) throws IllegalArgumentException {
            if (handle == null) {
                throw new IllegalArgumentException("Null timequeue handle");
            }
            if (handle == head) {
                popFirst();
                return;
            }
            if (handle == tail) {
                popLast();
                return;
            }
            // A handle that is neither end must still be registered; it is then spliced out by
            // joining its two neighbours.
            if (!handle.isRegistered()) {
                throw new IllegalArgumentException("Invalid timequeue handle");
            }
            // Not head nor tail
            handle.next.prev = handle.prev;
            handle.prev.next = handle.next;
            handle.unregister();
        }

        public boolean isEmpty() {
            return head == null;
        }
    }

    public static class TimeQueueHandle {

        private TimeQueueHandle prev;
        private TimeQueueHandle next;

        private boolean registered = false;

        private long   time;
        private Object payload;

        TimeQueueHandle(long time, Object payload) {
            this.time = time;
            this.payload = payload;
            this.next = null;
            this.prev = null;
        }

        public Object getPayload() { return payload; }
        public long   getTime()    { return time; }
        
        synchronized public boolean isRegistered() {
            return registered;
        }
        
        synchronized public void register() { registered = true; }
        synchronized public void unregister() {
            this.prev = null;
            this.next = null;
            registered = false;
        }
    }
    
    public class TimeQueueIterator {
        private TimeQueueHandle nextHandle;
        
        public TimeQueueIterator(TimeQueueBucket timeQueueBucket) {
            if (timeQueueBucket != null) {
                nextHandle = timeQueueBucket.head;
            } else {
                nextHandle = null;
            }
        }
        
        /**
         * Returns the current handle and advances along prev, so order follows the joined bucket
         * from head; returns null once exhausted.
         */
        public TimeQueueHandle next2() {
            TimeQueueHandle tmp = nextHandle;
            if (nextHandle != null)
                nextHandle = nextHandle.prev;
            
            return tmp;
        }
        
        public boolean hasNext() { return nextHandle != null; }
    }

    /**
     * Result of schedule: the handle to pass to cancel, and whether its time is strictly earlier
     * than every time already queued.
     */
    public static class InsertResult {
        public boolean wasEarliest;
        public TimeQueueHandle handle;

        public InsertResult(boolean wasEarliest, TimeQueueHandle handle) {
            this.wasEarliest = wasEarliest;
            this.handle = handle;
        }
    }

    private TreeMap<Long, TimeQueueBucket> buckets = new TreeMap<Long, TimeQueueBucket>();

    /**
     * Walks buckets in ascending time, joins every bucket with a time up to and including the
     * limit onto the earliest one, and removes them from the map. It stops at the first later
     * time. Handles come out still registered and linked. For example, buckets at 5, 8 and 12 with
     * limit 8 yield the handles of 5 and then 8, leaving 12 queued; with no match the iterator is
     * empty.
     */
    public TimeQueueIterator extractUpTo(long time) {
        synchronized (this) {
            TimeQueueBucket joinedBucket = null;
            Iterator<Map.Entry<Long, TimeQueueBucket>> it = buckets.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Long, TimeQueueBucket> e = it.next();
                if (e.getKey() <= time) {
                    if (joinedBucket == null) {
                        joinedBucket = e.getValue();
                    } else {
                        joinedBucket.appendAll(e.getValue());
                    }
                    it.remove();
                } else {
                    break;
                }
            }
            return new TimeQueueIterator(joinedBucket);
        }
    }

    /**
     * Checks happen before locking. A handle at either end of its bucket (a null link) is removed
     * through the bucket found under its time, and that bucket is dropped from the map once empty.
     * If no bucket is stored under that time, only unregister runs. A middle handle is spliced out
     * in place.
     */
    public void cancel(TimeQueueHandle handle) throws IllegalArgumentException {
        if (handle == null) {
            throw new IllegalArgumentException("Null time queue handle");
        }
        if (!handle.isRegistered()) {
            throw new IllegalArgumentException("Invalid queue handle");
        }
        synchronized(this) {
            boolean needToUpdateList = (handle.prev == null || handle.next == null);
            if (needToUpdateList) {
                Long key = new Long(handle.getTime());
                TimeQueueBucket bucketQueue = buckets.get(key);
                if (bucketQueue != null) {
                    bucketQueue.remove(handle);
                    if (bucketQueue.isEmpty()) {
                        buckets.remove(key);
                    }
                }
            } else {
                handle.next.prev = handle.prev;
                handle.prev.next = handle.next;
            }
            handle.unregister();
        }
    }

    /**
     * Negative times are refused because -1 is the empty-queue marker of peekFirstTime.
     * wasEarliest is true for an empty queue or for a time strictly below the current earliest;
     * e.g. with 100 queued, 50 gives true and 100 gives false. Entries with the same time share
     * one bucket.
     */
    public InsertResult schedule(long time, Object payload) throws IllegalArgumentException {
        if (time < 0) {
            throw new IllegalArgumentException("Invalid time specified: " + time);
        }
        synchronized (this) {
            long nextTime = peekFirstTime();
            boolean wasEarliest = true;
            if (nextTime >= 0) {
                wasEarliest = time < nextTime;
            }
            TimeQueueHandle handle = new TimeQueueHandle(time, payload);
            Long key = new Long(time);
            TimeQueueBucket bucketQueue = buckets.get(key);
            if (bucketQueue == null) {
                bucketQueue = new TimeQueueBucket();
                buckets.put(key, bucketQueue);
            }
            bucketQueue.append(handle);
            return new InsertResult(wasEarliest, handle);
        }
    }

    synchronized public long getNextTime() {
        return peekFirstTime();
    }

    synchronized public boolean isEmpty() {
        return hasNoEntries();
    }

    /**
     * TreeMap keys are ascending, so the first key is the earliest time; -1 means empty.
     */
    private long peekFirstTime() {
        if (buckets.size() <= 0) return -1L;
        return new Long(buckets.keySet().iterator().next()).longValue();
    }

    private boolean hasNoEntries() {
        return buckets.size() == 0;
    }
}
