package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a circular buffer that keeps the last entries added. The entries
 * could expire and get evicted due to size constraints or time constraints.
 *
 * @param <E> the type of the stored entries
 */
public class CircularBuffer<E>
{
    // ========================================================================
    //                      NESTED TYPE DECLARATIONS

    private static class Slot<E>  {
        /**
         * A null value with timestamp 0 marks a slot that is empty or was evicted.
         */
        private E value = null;
        private long timestamp = 0;

        public Slot() { }

        public E getData() {
            return value;
        }

        public void setValue(E value) {
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void reset() {
            value = null;
            timestamp = 0;
        }
    }

    /**
     * Receives each sequence number dropped, including gap numbers that were never stored.
     */
    public static interface EvictionListener {
        public void onEvict(int res);
    }

    // ========================================================================
    //                       DATA MEMBERS

    private final Logger logger;
    private final long windowMillis;
    private ArrayList<Slot<E>> slots;
    /**
     * Sequence numbers are compared by difference, as in a - b < 0, so ordering survives int
     * wraparound. A lead of Integer.MAX_VALUE and a seq of Integer.MIN_VALUE give seq - lead = 1.
     */
    private int leadSeq;
    private int trailSeq;
    private final EvictionListener evictionListener;

    // ========================================================================
    //                       LIFECYCLE

    /**
     * Creates a new <code>CircularBuffer</code> object for the specified
     * <code>windowMillis</code> with the specified <code>capacity</code> of
     * entries.
     *
     * @param windowMillis the <code>long</code> value specifying the maximum
     *            age of the buffer entries in milliseconds.
     * @param handler the listener notified of evicted sequence numbers, may be
     *            <code>null</code>
     * @param capacity the <code>int</code> capacity of the circular buffer.
     * @param correlationId the <code>string</code> value of the correlation id
     *        associated with the consumer of this buffer
     * @param hashCode the <code>int</code> hash code of the consumer of this
     *        buffer
     */
    CircularBuffer(long windowMillis, EvictionListener handler, int capacity, String correlationId,
                int hashCode) {
        this.windowMillis = windowMillis;
        this.evictionListener = handler;
        // Capacity must be positive, because indexOf divides by the slot count.
        slots = new ArrayList<>(capacity);
        leadSeq = 0;
        trailSeq = 0;
        for (int i = 0; i < capacity; i++) {
            slots.add(new Slot<E>());
        }

        logger = LoggerFactory.getLogger("blpapi.TickBufferCache.CircularBuffer." +
            correlationId + "." + hashCode);
    }

    /**
     * Puts the specified entry <code>data</code> associated with the
     * specified stream sequence number <code>seq</code> and specified
     * timestamp <code>timestamp</code> in the circular buffer.
     * <p>
     * Entries that are at least <code>windowMillis</code> older than
     * <code>timestamp</code> are expired first. If the caller specifies
     * <code>true</code> to <code>expire</code> and no entries were expired by
     * time, the oldest entries are evicted so that the window keeps its
     * current size instead of growing.
     * <p>
     * Entry at sequence number <code>x</code> is stored in the buffer at
     * index <code>x</code> modulo <code>capacity</code>, taken as non-negative. If the new
     * entry <code>seq</code> is outside of current [<code>trailSeq; leadSeq</code>] range
     * then gaps are created.
     *
     * @param seq the <code>int</code> value specifying the <code>seq</code>
     *            of this entry
     * @param data the <code>E</code> value specifying the data of this
     *            entry
     * @param timestamp the <code>long</code> value specifying the timestamp
     *            of this entry in millis
     * @param expire the <code>boolean</code> value specifying whether or not
     *            to evict the oldest entries to keep the current window size
     *            when this entry is added.
     */
    public void put(int seq, E data, long timestamp, boolean expire) {
        if (initialized) { // buffer already holds entries
            // expire the existing entries if necessary
            final int initialTrailSeq = trailSeq;
            // Entries at least windowMillis older than the new timestamp are evicted from the
            // trail. With a window of 1000, an entry stamped 500 expires when 1600 arrives.
            while ((trailSeq - leadSeq) < 2 &&
                    (timestamp - slotAt(trailSeq).getTimestamp()) >= windowMillis) {
                // entries expired by time, skip the size based eviction
                expire = false;
                // After evicting the lead, trailSeq ends at most one past leadSeq, which means
                // every entry expired; the asserts below rely on that bound.
                if (trailSeq - leadSeq >= 1) {
                    break; // trail is already past the lead
                }
                if (null != evictionListener) evictionListener.onEvict(trailSeq);
                clearSlot(trailSeq);
                ++trailSeq;
            }

            if (trailSeq - initialTrailSeq > 0) {
                logger.log(Level.FINE, "expired $1%d elements starting from " +
                    "the sequence number %2$d new trail is %3$d",
                    new Object[] {(trailSeq - initialTrailSeq), initialTrailSeq, trailSeq});
            }
        } else {
            // The first put makes the window exactly this one sequence number.
            leadSeq = seq;
            trailSeq = seq;
            initialized = true;
        }
        assert trailSeq - leadSeq <= 1;
        assert leadSeq - trailSeq < slots.size();

        // Numbers older than the trail are dropped without any eviction callback.
        if (seq - trailSeq < 0) {
            // do not add this entry, because it is older then window trail
            logger.log(Level.FINE, "sequence number %1$d is earlier then the window trail %2$d",
                new Object[] {seq, trailSeq});
            return;
        }

        final int initialLeadSeq = leadSeq;
        boolean expireEntries = expire;
        int checkWindowCapacity = slots.size();

        // update window lead
        if (seq - leadSeq > 0) {
            // Without expire, the buffer grows instead. With capacity 8, trail 10 and seq 25, the
            // span is 16, so it grows to max(16, 16) = 16.
            if (expire) {
                // Remembers the current window size so the loop below keeps it. With trail 10,
                // lead 14 and seq 17, entries 10 to 12 are evicted and the trail becomes 13.
                checkWindowCapacity = leadSeq - trailSeq + 1;
            } else if (seq - trailSeq >= slots.size()) {
                // grow enough to have enough space on trail and lead positions,
                // whichever is bigger
                grow(Math.max(seq - trailSeq + 1, slots.size() * 2));
            }
            leadSeq = seq;
        }

        // expire the slots in the gap
        for (int i = initialLeadSeq + 1; i - leadSeq < 0; ++i) {
            // Skipped numbers are cleared so that stale data left in wrapped slots is not read
            // back as theirs.
            if (null != evictionListener) evictionListener.onEvict(i);
            clearSlot(i);
        }

        if (expireEntries) {
            while ((checkWindowCapacity - 1) < (leadSeq - trailSeq)) {
                if (null != evictionListener) evictionListener.onEvict(trailSeq);
                clearSlot(trailSeq);
                ++trailSeq;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "trail=%1$d, lead=%2$d", new Object[] {trailSeq, leadSeq});
        }

        assert seq - leadSeq <= 0;
        assert seq - trailSeq >= 0;
        assert trailSeq - leadSeq <= 1;
        assert leadSeq - trailSeq < slots.size();

        // Stored last, because clearing a long gap can wrap onto this same slot.
        store(seq, data, timestamp);
    }

    /**
     * Gets the value corresponding to the sequence number <code>seq</code>.
     *
     * @param seq the <code>int</code> value for sequence number
     * @return the <code>E</code> data
     */
    public E get(int seq) {
        // The range is not checked, so a seq outside trail..lead returns whatever occupies its
        // slot: null or another sequence's data.
        final Slot<E> slot = slots.get(indexOf(seq));
        return slot.getData();
    }

    /**
     * Gets the index of the specified sequence number <code>seq</code> into
     * this buffer for the actual insertion position.
     *
     * @param seq the <code>int</code> sequence number.
     * @return the index corresponding to the supplied sequence number
     */
    public int indexOf(int seq) {
        // For example, seq -13 with capacity 8 maps to 3, while 13 maps to 5.
        return Math.floorMod(seq, slots.size());
    }

    /**
     * Get the sequence number of the entry with the highest sequence number
     * stored in this buffer
     *
     * @return the <code>int</code> sequence number.
     */
    public int getLeadSeq() {
        return leadSeq;
    }

    /**
     * Get the sequence number of the entry with the least sequence number
     * stored in this buffer
     *
     * @return the <code>int</code> sequence number.
     */
    public int getTrailSeq() {
        return trailSeq;
    }

    /**
     * Get the size of this buffer. The size of this buffer is defined as
     * leadSeq - trailSeq + 1
     *
     * @return the <code>int</code> value specifying the size of this buffer.
     */
    public int size() {
        if (! initialized) return 0;
        // This can be 0 while initialized, when trailSeq is one past leadSeq after every entry
        // expired.
        return leadSeq - trailSeq + 1;
    }

    // ========================================================================
    //                         INTERNAL METHODS

    /**
     * Get the slot at the given sequence number.  This might be an empty slot
     * or have expired data.
     * @param seq the sequence number
     * @return the slot at this sequence number
     */
    private Slot<E> slotAt(int seq) {
        return slots.get(indexOf(seq));
    }

    /**
     * Store a new data value in the slot corresponding to this sequence number.
     * @param seq the sequence number
     * @param data the new data
     * @param timestamp the timestamp
     */
    private void store(int seq, E data, long timestamp) {
        final Slot<E> slot = slots.get(indexOf(seq));
        slot.setValue(data);
        slot.setTimestamp(timestamp);
    }

    /**
     * indexOf uses the new size after growing, so wrapped entries must move. Going from 8 to 16
     * with trail 6 and lead 10, slots 0 to 2 move to 8 to 10. With trail 13 and lead 17, slots 5
     * to 7 move to 13 to 15.
     */
    private void grow(int newCapacity) {
        assert newCapacity > slots.size();

        slots.ensureCapacity(newCapacity);

        final int oldCapacity = slots.size();

        for (int i = slots.size(); i < newCapacity; ++i) {
            slots.add(new Slot<E>());
        }

        // rearrange existing entries if necessary
        if (size() > 0) {
            // Every old position gets a fresh Slot, so no slot object is shared between
            // two indexes.
            final ArrayList<Slot<E>> oldSlots = new ArrayList<>(slots.subList(0, oldCapacity));
            for (int i = 0; i < oldCapacity; ++i) {
                slots.set(i, new Slot<E>());
            }
            for (int s = trailSeq; s - leadSeq <= 0; ++s) {
                slots.set(indexOf(s), oldSlots.get(wrapIndex(s, oldCapacity)));
            }
        }

        assert slots.size() == newCapacity;

        logger.log(Level.FINE, "new size %1$d", newCapacity);
    }

    private static int wrapIndex(int seq, int length) {
        return Math.floorMod(seq, length);
    }

    private void clearSlot(int seq) {
        final Slot<E> slot = slots.get(indexOf(seq));
        slot.reset();
    }

    /**
     * Until the first put, size() reports 0 and put takes both trail and lead from the first seq.
     */
    private boolean initialized = false;
}
