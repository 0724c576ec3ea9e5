package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache of recent payloads (messages). Contains references to the payloads
 * along with sequence numbers relative to each topic, so that payloads may be
 * matched to a topic sequence number.
 */
public class TickBufferCache {

    /**
     * A combination of a topic and sequence number; used to add topics to a
     * payload
     */
    public static class TopicSeqNo {
        private long topicId;
        private int  seqNo;

        TopicSeqNo(final long topicId, final int seqNo) {
            this.topicId = topicId;
            this.seqNo   = seqNo;
        }

        public long getTopicId() {
            return topicId;
        }

        public void setTopicId(long topicId) {
            this.topicId = topicId;
        }

        public int getSeqNo() {
            return seqNo;
        }

        public void setSeqNo(int seqNo) {
            this.seqNo = seqNo;
        }
    }

    /**
     * A list of the topics attached to a payload
     */
    public static class TopicSeqList {
        /**
         * entries is pre-filled with TopicSeqNo objects that add() overwrites in place. Only the
         * first count entries are current; the rest hold stale values.
         */
        private ArrayList<TopicSeqNo> entries;
        private int                   count = 0;

        public TopicSeqList() {
            entries = new ArrayList<TopicSeqNo>(16);
            this.ensureSize(16);
        }

        /**
         * When full, capacity doubles (16, 32, 64, ...). No object is allocated per call while
         * room remains.
         */
        public void add(long topicId, int seqNo) {
            if (count == entries.size()) {
                this.ensureSize(entries.size() * 2);
            }
            TopicSeqNo entry = entries.get(count++);

            entry.setTopicId(topicId);
            entry.setSeqNo(seqNo);
        }

        /**
         * Only count is cleared; the entry objects are kept for reuse.
         */
        public void reset() {
            count = 0;
        }

        /**
         * Returns every pre-allocated entry, including unused ones, so read only indexes below
         * getCount().
         */
        public List<TopicSeqNo> getList() {
            return entries;
        }

        public int getCount() {
            return this.count;
        }

        /**
         * Appends placeholders up to size. It never shrinks the list.
         */
        private void ensureSize(int size) {
            entries.ensureCapacity(size);
            int currentSize = entries.size();
            for (int i = currentSize; i < size; i++) {
                entries.add(new TopicSeqNo(0, 0));
            }
        }
    }

    /**
     * A reference to a payload, identifying both the individual topic sequence
     * number and the payload references.
     */
    public static class TopicPayloadRef {
        /**
         * topicSeqNo lets a lookup confirm that a slot still holds the number asked for.
         * payloadSeqNo is the key into the payload buffer.
         */
        private int topicSeqNo;

        private int payloadSeqNo;

        public TopicPayloadRef() {
            this.topicSeqNo = 0;
            this.payloadSeqNo = 0;
        }

        public TopicPayloadRef(final int topicSeqNo, final int payloadSeqNo) {
            this.topicSeqNo = topicSeqNo;
            this.payloadSeqNo = payloadSeqNo;
        }

        public int getTopicSeqNo() {
            return topicSeqNo;
        }

        public int getPayloadSeqNo() {
            return payloadSeqNo;
        }
    }

    /** The contents of a payload (message) */
    public static class Payload {
        private int seqNo;
        /**
         * Links payloads in arrival order; countPayloads walks this chain.
         */
        private Payload next;
        private int messageType;
        private int size;
        private ByteBuffer[] buffers;

        public Payload(final int messageType,
                       final int size,
                       final ByteBuffer[] buffers) {
            this.messageType = messageType;
            this.size = size;
            this.buffers = buffers;
            this.next = null;
            this.seqNo = 0;
        }

        public int getSeqNo() {
            return seqNo;
        }

        public void setSeqNo(int seqNo) {
            this.seqNo = seqNo;
        }

        public Payload getNext() {
            return next;
        }

        public void setNext(Payload next) {
            this.next = next;
        }

        public int getMessageType() {
            return messageType;
        }

        public int getSize() {
            return size;
        }

        public ByteBuffer[] getBuffers() {
            return buffers;
        }
    }

    private final int maxTotalSize;
    private final int topicCapacity;
    private final int cacheCapacity; 
    /**
     * Increased in addPayload and decreased by the eviction listener; it may exceed maxTotalSize.
     */
    private int totalPayloadSize = 0;
    private CircularBuffer<Payload> payloads;
    private Map<Long, CircularBuffer<TopicPayloadRef>> topics;
    private int          payloadSeqNo = 0;
    private int          cacheId;
    private Clock        clock;
    private Logger       log;

    /**
     * Create a TickBufferCache whose buffers hold {@code topicCapacity}
     * entries, with {@code maxTotalSize} as the limit on total payload bytes.
     * The {@code clock} may be {@code null}, in which case the system clock
     * is used.
     */
    public TickBufferCache(final int topicCapacity,
                           final int maxTotalSize,
                           final Clock clock,
                           final int cacheId) {
        this.topics = new HashMap<Long, CircularBuffer<TopicPayloadRef>>();
        this.maxTotalSize = maxTotalSize;
        this.topicCapacity = topicCapacity;
        // Fixed at 128 and passed to every CircularBuffer this cache creates.
        this.cacheCapacity = 128;
        initialize(clock, cacheId);
    }

    private void initialize(Clock clock, int cacheId) {
        this.cacheId = cacheId;

        this.log = LoggerFactory.getLogger("blpapi.TickBufferCache." + cacheId);

        // The payload buffer is sized by topicCapacity, the same as each topic buffer.
        this.payloads = new CircularBuffer<Payload>(
            topicCapacity,
            new CircularBuffer.EvictionListener() {
                // Keeps totalPayloadSize in step with the payloads still held. It reads the slot
                // at index, so the evicted payload must still be there when this is called.
                @Override
                public void onEvict(final int index) {
                    Payload payload = payloads.get(index);
                    if (null != payload) {
                        totalPayloadSize -= payload.getSize();
                    }
                }
            },
            cacheCapacity,
            "PL",
            cacheId);

        // Use the default clock based on System.currentTimeMillis() if one is
        // not provided
        if (null == clock) {
            this.clock = new Clock() {
                @Override
                public long currentTimeMillis() {
                    return System.currentTimeMillis();
                }
            };
        }
        else {
            this.clock = clock;
        }
    }

    /**
     * Add a new payload to the cache.
     * 
     * @param topicSeqList A list of the topic sequences in this payload.
     * @param messageType The type of message in the payload.
     * @param payloadSize The size of the payload.
     * @param buffers The array of {@code ByteBuffer} comprising the payload.
     */
    public void addPayload(final TopicSeqList topicSeqList, final int messageType, final int payloadSize, final ByteBuffer[] buffers) {
        // Callers must hold this cache's monitor, as in find2, countPayloads and iterateMatching;
        // this is checked only when assertions are enabled.
        assert Thread.holdsLock(this);

        Payload payload = new Payload(messageType, payloadSize, buffers);

        // Connect this payload to the previous payload, if there is one
        Payload previousPayload = payloads.get(payloads.getLeadSeq());
        // The first payload keeps seqNo 0. Each later one gets one more than the payload before
        // it, and that earlier payload is linked to it.
        if (null != previousPayload) {
            // payloadSeqNo always equals the sequence number of the lead payload.
            assert payloadSeqNo == previousPayload.getSeqNo();
            previousPayload.setNext(payload);
            payloadSeqNo++;
        }
        payload.setSeqNo(payloadSeqNo);

        long timestamp = clock.currentTimeMillis();
        // The payload is flagged when the total size reaches the limit
        boolean valid = (totalPayloadSize + payloadSize < maxTotalSize);
        // The check is made before this addition: with a limit of 1000, a total of 900 and a size
        // of 100, 1000 is not below 1000, so the payload is flagged. It is stored and counted
        // anyway.
        totalPayloadSize += payloadSize;

        payloads.put(payloadSeqNo, payload, timestamp, !valid);

        // Holds as long as evictions subtract only sizes that were added.
        assert (totalPayloadSize >= 0);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "Add new payload with "
                    + "payloadSeqNo=%1$d, timestamp=%2$tT.%2$tL, "
                    + "new payload buffer size %3$d, totalPayloadSize=%4$d",
                new Object[] {
                    payloadSeqNo,
                    timestamp,
                    payloads.size(),
                    totalPayloadSize });
        }

        // Only the first getCount() entries are read, since entries beyond that are stale.
        for (int i = 0; i < topicSeqList.getCount(); i++) {
            TopicSeqNo topicInfo = topicSeqList.getList().get(i);
            long topicId = topicInfo.getTopicId();
            CircularBuffer<TopicPayloadRef> topicBuffer = this.topics.get(topicId);
            // A topic buffer is created the first time its topic appears and is never removed
            // here. It has no eviction listener.
            if (null == topicBuffer) {
                topicBuffer = new CircularBuffer<TickBufferCache.TopicPayloadRef>(topicCapacity, null, cacheCapacity, "T" + topicId, cacheId);
                this.topics.put(topicId, topicBuffer);
            }
            // The slot is keyed by the topic sequence number. The ref stores both numbers so that
            // later lookups can detect a slot reused by another number.
            topicBuffer.put(topicInfo.getSeqNo(), new TopicPayloadRef(topicInfo.getSeqNo(), payload.getSeqNo()), timestamp, false);

            if (this.log.isLoggable(Level.FINE)) {
                this.log.log(Level.FINE, "add topic=%1$d, topicSeqNo=%2$d, payloadSeqNo=%3$d, timestamp=%4$tT.%4$tL, "
                        + "new topic buffer size %5$d",
                    new Object[] { topicId, topicInfo.getSeqNo(), payload.getSeqNo(), timestamp, topicBuffer.size() });
            }
        }
    }

    /**
     * A result of finding payloads matching a topic sequence number
     */
    public class FindResult {
        private Payload payload;
        private Integer topicSeqNo;

        FindResult(Payload payload, Integer topicSeqNo) {
            this.payload = payload;
            this.topicSeqNo = topicSeqNo;
        }

        public Payload getPayload() {
            return payload;
        }

        public Integer getTopicSeqNo() {
            return topicSeqNo;
        }
    }

    /**
     * Locate the payload associated with the specified {@code topic} and
     * {@code topicSeqNo}. If the specified topic is not in the cache, or no
     * cached payload can be found for the topic, the specified {@code hint} is
     * returned. If no payload matches the topic sequence number, the payload
     * at the topic's trailing sequence number is used. If the located
     * payload's sequence number is greater than that of {@code hint}, return
     * the value of {@code hint}.
     * 
     * @param topic ID of the topic for which the payload is to be retrieved.
     * @param topicSeqNo Topic sequence number for which the payload is to be
     *        retrieved.
     * @param hint Current Payload for the subscription to which this topic is
     *        being delivered; may be {@code null}.
     * @return The located payload, or the specified {@code hint}.
     */
    public FindResult find2(final long topic,
                            final int topicSeqNo,
                            final Payload hint) {
        assert Thread.holdsLock(this);
        Integer topicSeq = null;

        CircularBuffer<TopicPayloadRef> topicBuffer = this.topics.get(topic);

        if (null == topicBuffer) {
            log.log(Level.FINER, "find (topic= %1$d, seqNo= %2$d, hint= %3$s) : unknown topic",
                new Object[] { topic, topicSeqNo, hint });
            return new FindResult(hint, topicSeq);
        }

        Payload foundPayload = null;

        // A slot may hold a ref for a different sequence number, so the stored number is compared
        // before the ref is used.
        TopicPayloadRef ref = topicBuffer.get(topicSeqNo);

        // Try to get a reference for this topic at the queried topicSeqNo
        if (ref != null && ref.getTopicSeqNo() == topicSeqNo) {
            // Try to get the payload associated with this reference. If it is
            // no longer valid, this lookup will fail.
            Payload payloadFromRef = payloads.get(ref.getPayloadSeqNo());
            // This sequence check detects a payload slot that now holds a newer payload.
            if (payloadFromRef != null && payloadFromRef.getSeqNo() == ref.getPayloadSeqNo()) {
                // Here we found a matching payload
                foundPayload = payloadFromRef;
                topicSeq = ref.getTopicSeqNo();
            }
        }
        // topicSeq then comes from the trailing ref, so it can differ from the topicSeqNo that was
        // asked for.
        if (foundPayload == null) {
            // Request could not be matched with a cached payload; fall back to
            // the payload at the topic's trailing sequence number if possible
            ref = topicBuffer.get(topicBuffer.getTrailSeq());
            if (ref != null) {
                Payload trailPayload = payloads.get(ref.getPayloadSeqNo());
                if (trailPayload != null && trailPayload.getSeqNo() == ref.getPayloadSeqNo()) {
                    foundPayload = trailPayload;
                    topicSeq = ref.topicSeqNo;
                }
            }
        }
        if (log.isLoggable(Level.FINE)) {
            if (foundPayload != null) {
                log.log(Level.FINE, "find(topic=%1$d, seqNo=%2$d, hint=%3$s): " +
                    "found the matching payload with payloadSeqNo=%4$d",
                    new Object[] { topic, topicSeqNo, hint, foundPayload.getSeqNo() });
            }
            else {
                log.log(Level.FINE, "find(topic=%1$d, seqNo=%2$d, hint=%3$s): failed to find " +
                    "the matching payload", new Object[] { topic, topicSeqNo, hint });
            }
        }

        // The earlier of the two payloads is returned: hint 5 against found 7 returns hint, while
        // hint 9 against found 7 returns found. A null hint always yields the found payload.
        if (foundPayload != null && (hint == null || hint.getSeqNo() >= foundPayload.getSeqNo())) {
            return new FindResult(foundPayload, topicSeq);
        }

        // topicSeq here still comes from the located ref, or is null if none was found.
        return new FindResult(hint, topicSeq);
    }

    /** An object that can receive a stream of payloads. */
    public static interface PayloadVisitor {
        /**
         * Receive one payload out of a stream of payloads.
         * 
         * @param type The message type in the payload.
         * @param size The size of the payload.
         * @param bufs The array of {@code ByteBuffer} comprising the payload.
         * @return {@code true}, unless iteration should terminate in which case {@code false}.
         */
        boolean visit(int type, int size, ByteBuffer[] bufs);
    }

    /**
     * Visit a stream of payloads, starting with {@code payload} and following
     * the links to subsequent payloads. Return the total number of payloads
     * visited.
     * 
     * @param payload First payload to visit
     * @param visitor Visitor that will be invoked once for each payload, in
     *        order of increasing sequence number, starting with the specified
     *        {@code payload}.
     * @return The total number of payloads iterated.
     */
    public int countPayloads(final Payload payload,
                             final PayloadVisitor visitor) {
        assert Thread.holdsLock(this);
        // A visitor returning false stops iteration, but the payload that returned it is still
        // counted.
        final boolean TERMINATE = false;

        int count = 0;
        Payload p = payload;
        boolean done = false;
        // Follows next links until one is null or the visitor stops; there is no other bound.
        while (p != null && !done) {
            count++;
            done = (visitor.visit(p.getMessageType(), p.getSize(), p.getBuffers()) == TERMINATE);

            p = p.getNext();
        }
        return count;
    }

    /**
     * Visit a stream of payloads, starting with those payloads associated with
     * {@code topic} that have a sequence number at least as great as
     * {@code topicSeqNo}. Return the total number of payloads visited.
     * 
     * @param topic The topic ID for which matching payloads are to be visited.
     * @param topicSeqNo The lowest sequence number for which payloads of the
     *        specified topic should be visited.
     * @param visitor Visitor that will be invoked once for each payload, in
     *        order of increasing sequence number, starting with the oldest
     *        payload associated with {@code topic} where the topic sequence
     *        number is no less than {@code topicSeqNo}.
     * @return The total number of payloads iterated.
     */
    public int iterateMatching(final long topic,
                               final int topicSeqNo,
                               final PayloadVisitor visitor) {
        assert Thread.holdsLock(this);
        final boolean TERMINATE = false;

        CircularBuffer<TopicPayloadRef> topicBuffer = this.topics.get(topic);

        if (null == topicBuffer) {
            log.log(Level.FINER, "iterateLocked (topic= %1$d, seqNo= %2$d) : unknown topic",
                new Object[] { topic, topicSeqNo });
            return 0;
        }

        // Starts at the larger of the trailing sequence and topicSeqNo: with trail 10, a request
        // for 4 starts at 10 and a request for 15 starts at 15. A start past the lead visits
        // nothing and returns 0.
        int startSeq = topicBuffer.getTrailSeq() > topicSeqNo ? topicBuffer.getTrailSeq() : topicSeqNo;

        int endSeq = topicBuffer.getLeadSeq();
        boolean stopped = false;
        int count = 0;

        int startTopicSeqNo = 0;
        for (int j = startSeq; j <= endSeq && !stopped; ++j) {
            TopicPayloadRef ref = topicBuffer.get(j);
            // Slots whose ref carries a topic sequence below j are skipped.
            if (ref != null && ref.getTopicSeqNo() >= j) {
                Payload payload = payloads.get(ref.getPayloadSeqNo());
                // A payload slot that has since been reused fails this check and is skipped.
                if (payload != null && payload.getSeqNo() == ref.getPayloadSeqNo()) {
                    if (count == 0) {
                        startTopicSeqNo = ref.topicSeqNo;
                    }
                    stopped = (visitor.visit(payload.messageType, payload.size, payload.buffers) == TERMINATE);
                    ++count;
                }
            }
        }

        if (log.isLoggable(Level.FINEST)) {
            if (count > 0) {
                log.log(Level.FINEST, "find(topic=%1$sm, topicSeqNo=%2$s): found %3$s matching" +
	                "paylods starting topic Sequence number %4$s",
                    new Object[] { topic, topicSeqNo, count, startTopicSeqNo });
            }
            else {
                log.log(Level.FINEST, "find(topic=%1$sm, topicSeqNo=%2$s): found %3$s matching paylods",
                    new Object[] { topic, topicSeqNo, count });
            }
        }

        return count;
    }
}
