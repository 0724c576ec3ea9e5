package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps each CorrelationID to a single entry holding user data. Changes need the write lock. Reads
 * skip locking and are allowed only inside a callback on the current thread or while that thread
 * holds the write lock.
 */
public class CorrelationRegistry {
    private HashMap<CorrelationID, CorrelationEntry>  entriesByCorrelationId;
    private ReentrantReadWriteLock                    readWriteLock;
    private ReentrantReadWriteLock.ReadLock           readLock;
    private ReentrantReadWriteLock.WriteLock          writeLock;
    /**
     * Each thread has its own callback nesting count. isInsideCallback() is true only while the
     * count is above zero.
     */
    private ThreadLocal<ThreadDepth>                  threadDepth;

    public static final class CorrelationEntry {
        private CorrelationID correlationId;
        private Object        userData;

        public CorrelationEntry(CorrelationID correlationId,
                                Object        userData)
        {
            this.correlationId = correlationId;
            this.userData = userData;
        }

        public Object userData() {
            return userData;
        }

    };

    private static class ThreadDepth {
        public int depth = 0;
    };

    public CorrelationRegistry() {
        this.entriesByCorrelationId = new HashMap<CorrelationID, CorrelationEntry>();
        this.readWriteLock = new ReentrantReadWriteLock();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();
        // initialValue gives every thread a fresh ThreadDepth starting at 0, so get() never
        // returns null and a new thread is never inside a callback.
        this.threadDepth = new ThreadLocal<ThreadDepth>() {
            protected ThreadDepth initialValue() {
                return new ThreadDepth();
            }
        };
    }

    /**
     * Returns 0 when the entry is added and -1 when cid is already present. An existing entry is
     * never replaced.
     */
    public int add(CorrelationID cid,
            Object userData) {
        writeLock.lock();
        try {
            return addNoLock(cid, userData);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The caller must already hold the write lock, for example between lockWrite() and
     * unlockWrite(), so the check and the put happen under one lock.
     */
    public int addNoLock(CorrelationID cid,
            Object userData) {
        assert readWriteLock.isWriteLockedByCurrentThread();
        if (entriesByCorrelationId.containsKey(cid)) {
            return -1;
        }
        entriesByCorrelationId.put(cid, new CorrelationEntry(cid, userData));
        return 0;
    }

    /**
     * Returns the removed entry, or null if cid was not registered.
     */
    public CorrelationEntry remove(CorrelationID cid) {
        writeLock.lock();
        try {
            return removeLocked(cid);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the matching CorrelationEntry without locking. The caller must
     * be inside a callback or hold the write lock.
     */
    public CorrelationEntry getEntry(CorrelationID cid) {
        assert isInsideCallback() || readWriteLock.isWriteLockedByCurrentThread();
        return entriesByCorrelationId.get(cid);
    }

    /**
     * Returns true if the current thread is inside a callback.
     */
    public boolean isInsideCallback() {
        return threadDepth.get().depth > 0;
    }

    /**
     * Locks the registry for writing. Pair with unlockWrite() in a finally
     * clause.
     */
    public void lockWrite() {
        writeLock.lock();
    }

    /**
     * Unlock a registry that has been locked for writing.  This call should
     * appear in a finally clause after lockWrite has been called.
     */
    public void unlockWrite() {
        assert readWriteLock.isWriteLockedByCurrentThread();
        writeLock.unlock();
    }

    /**
     * This method should be called after a successful lockWrite() call
     * and before the corresponding unlockWrite() call.
     */
    public CorrelationEntry removeLocked(CorrelationID cid) {
        assert readWriteLock.isWriteLockedByCurrentThread();
        return entriesByCorrelationId.remove(cid);
    }

};
