/*
 * Every change takes the write lock and updates idsByKey and handlesById together. register and
 * reregister add a key with its ids. takeHandles removes one id and returns the keys that became
 * empty because of it. unregister drops a key with all its ids, and removeAll empties both maps.
 * isRegistered shares the read lock, while getActiveCount and getHandleSnapshot take no lock.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Two-way map between Tick keys and Long ids, guarded by a read-write lock. activeCount counts
 * only keys whose context has a message logger.
 */
public class HandleRegistry
{
    /**
     * Ids per key. The list passed to register or reregister is stored as is, so detachHandle
     * later removes ids from the caller's own list object.
     */
    private HashMap<Tick, List<Long> > idsByKey =
        new HashMap<Tick, List<Long> >();

    /**
     * Keys per id, held in a SnapshotCache; getHandleSnapshot reads it without taking the registry
     * lock.
     */
    private SnapshotCache<Long, List<Tick> >  handlesById =
        new SnapshotCache<Long, List<Tick> >(new SnapshotCache.ValueMapper<List<Tick> >() {
            @Override
            public List<Tick> transform(List<Tick> value) {
                return new ArrayList<Tick> (value); // copy of the list
            }
        });
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Counts registered keys whose context is non-null and has a message logger. It changes only
     * through incrementActive and decrementActive, and removeAll resets it to 0.
     */
    private AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Returns -2 without changing anything when the key already has a non-empty id list; an
     * existing empty list is filled with the ids instead of being replaced. Otherwise it returns 0
     * after mapping each id back to the key and counting the key as active.
     */
    public int register(Tick tick, ArrayList<Long> ids)
    {
        writeLock.lock();
        try {

            List<Long> prevHandleForKey = idsByKey.get(tick);
            if (prevHandleForKey == null) {
                idsByKey.put(tick, ids);
            } else {
                if (prevHandleForKey.size() > 0) {
                    return -2;
                }
                prevHandleForKey.addAll(ids);
            }
            for (Long id : ids) {
                addHandleMapping(id, tick);
            }

            incrementActive(tick);
            return 0;
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * The first key for an id creates a one-element list; later keys are appended through
     * getOrCompute.
     */
    private void addHandleMapping(long id, final Tick tick) {
        if (!handlesById.containsKey(id)) {
            List<Tick> handles = new ArrayList<Tick>();
            handles.add(tick);
            handlesById.put(id, handles);
        } else {
            handlesById.getOrCompute(id, new SnapshotCache.ValueUpdater<List<Tick> > () {
                @Override
                public void update(List<Tick> value) {
                    assert value != null;
                    value.add(tick);
                }
            });
        }
    }

    /**
     * If the keys are the same object and the id lists are equal, nothing changes. Otherwise every
     * mapping of oldKey is removed and its active count undone before newKey is stored with ids.
     * An oldKey that was never registered simply registers newKey, and put replaces any list
     * already held for newKey.
     */
    public int reregister(Tick oldKey, Tick newKey, List<Long> ids)
    {
        writeLock.lock();
        try {
            List<Long> oldIds = idsByKey.get(oldKey);
            if (oldIds != null) {
                // already registered: nothing to do when key and ids are unchanged
                if (oldKey == newKey && ids.equals(oldIds)) {
                    return 0;
                }
                for (Long id : oldIds) removeHandleMapping(id, oldKey);
                idsByKey.remove(oldKey);
                decrementActive(oldKey);
            }

            idsByKey.put(newKey, ids);
            incrementActive(newKey);

            for (Long id : ids) addHandleMapping(id,newKey);
            return 0;
        }
        finally {
            writeLock.unlock();
        }
    }

    private void removeHandleMapping(long id, final Tick tick)
    {
        // The flag is an AtomicInteger because the anonymous updater can write only to a captured
        // object, not to a local variable.
        final AtomicInteger empty = new AtomicInteger(0);

        handlesById.getOrCompute(id, new SnapshotCache.ValueUpdater<List<Tick> > () {
            @Override
            public void update(List<Tick> value) {
                if (value == null)return;

                value.remove(tick);
                if (value.isEmpty()) empty.set(1);
            }
        });

        // An id left with no keys is dropped from handlesById after the update rather than inside
        // it.
        if (empty.get() != 0) {
            handlesById.remove(id);
        }
    }

   private List<Tick> removeHandles(Long id) {
        // The caller must hold the write lock. For example, after register(t, [5, 7]), taking 5
        // leaves t with [7], so t is removed from the returned list and stays registered; taking 7
        // next empties t's list, unregisters t and returns [t].
        assert lock.isWriteLockedByCurrentThread();

        List<Tick> ret = handlesById.remove(id);

        if (ret != null) {
            for (int i = 0; i < ret.size(); ++i) {
                if (!detachHandle(id, ret.get(i))) {
                    // The index steps back after a removal so that the element shifted into slot i
                    // is not skipped.
                    ret.remove(i--);
                }
            }
        } else {
            ret = Collections.emptyList();
        }
        return ret;
    }

    public List<Tick> takeHandles(Long id) {
        writeLock.lock();
        try {
            return removeHandles(id);
        }
        finally {
            writeLock.unlock();
        }
    }

    public boolean unregister(Tick tick)
    {
        writeLock.lock();
        try {
            List<Long> ids = idsByKey.get(tick);
            if (ids == null) {
                return false;
            }
            for (Long id : ids) removeHandleMapping(id,tick);
            idsByKey.remove(tick);
            decrementActive(tick);
        }
        finally {
            writeLock.unlock();
        }
        return true;
    }

    /**
     * Returns true when the key has no ids left, either because it was already gone or because it
     * was just emptied and unregistered; returns false while it still holds other ids.
     */
    private boolean detachHandle(Long id, Tick tick)
    {
        List<Long> ids = idsByKey.get(tick);
        if (ids == null) {
            return true;
        }
        ids.remove(id);
        if (ids.isEmpty()) {
            idsByKey.remove(tick);
            decrementActive(tick);
            return true;
        }
        return false;
    }

    public List<Tick> removeAll() {

        // Returns every key that was registered, without detaching them one by one; the active
        // count is set to zero directly.
        ArrayList<Tick> ret = new ArrayList<Tick>(idsByKey.size());
        writeLock.lock();
        try {
            ret.addAll(idsByKey.keySet());

            handlesById.clear();
            idsByKey.clear();
            activeCount.set(0);

        }
        finally {
            writeLock.unlock();
        }
        return ret;
    }

    public int getActiveCount() {
        return activeCount.get();
    }

    private void incrementActive(Tick key)
    {
        RequestMessage service = key.getContext();
        if (null != service && service.hasMessageLogger()) {
            activeCount.incrementAndGet();
        }
    }
    private void decrementActive(Tick key)
    {
        RequestMessage service = key.getContext();
        if (null != service && service.hasMessageLogger()) {
            activeCount.decrementAndGet();
        }
    }

    public boolean isRegistered(Tick tick)
    {
        readLock.lock();
        try {
            return idsByKey.containsKey(tick);
        }
        finally {
            readLock.unlock();
        }
    }

    public SchemaMap getHandleSnapshot() {
        // Wraps a snapshot of handlesById taken without the registry lock.
        return new SchemaMap(handlesById.snapshot());
    }
}
