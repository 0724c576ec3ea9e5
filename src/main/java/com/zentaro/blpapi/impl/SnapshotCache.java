/*
 * Every write goes through execute under the write lock, and snapshot() hands out a view that
 * stays cached in snapshotRef until the next write. loadedKeys records which keys in the current
 * map have already passed through the transformer, so getOrCompute transforms a value once per key
 * and per map copy. Each copy-on-write clears loadedKeys. The first update of a key after a
 * snapshot therefore works on the transformer's output, not directly on the value object the
 * snapshot still holds.
 */
package com.zentaro.blpapi.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Implements a thread safe hash map of Keys (K) and Values (V).
// Readers can take an unmodifiable "snapshot" of the current state of the
// cache; after a snapshot was taken, the next change works on a copy of the
// map so that the snapshot stays unchanged.

public class SnapshotCache<K, V> {

    /**
     * Wraps the map without copying it; this holds up because execute never writes to a map once a
     * snapshot of it exists.
     */
    private class Snapshot<Key, Value> implements MapView<Key, Value> {
        Snapshot(Map<Key, Value> map) {
            this.map = Collections.unmodifiableMap(map);
        }

        @Override
        public Map<Key, Value> getMap() {
            return map;
        }

        Map<Key, Value> map;
    }


    public interface ValueUpdater<V> {
        void update(V value);
    }

    public interface ValueMapper<V> {
        V transform(V value);
    }

    public interface MapView<K, V> {
        Map<K, V> getMap();
    }

    public SnapshotCache(ValueMapper<V> transformer) {
        this.transformer = transformer;
        this.snapshotRef = new AtomicReference<Snapshot<K, V>>();
    }


    /**
     * Marks the key as loaded, so a later getOrCompute hands this value to the updater without
     * transforming it.
     */
    public void put(final K key, final V value) {
        execute(new MapOperation<Void, K, V>() {

            @Override
            public <C extends Map<K, V>> Void apply(C map) {
                map.put(key, value);
                loadedKeys.add(key);

                return null;
            }
        });
    }

    public V remove(final K key) {
        return execute(new MapOperation<V, K, V>() {

            @Override
            public <C extends Map<K, V>> V apply(C map) {
                loadedKeys.remove(key);
                return map.remove(key);
            }
        });
    }

    public void clear() {
        execute(new MapOperation<Void, K, V>() {

            @Override
            public <C extends Map<K, V>> Void apply(C map) {
                map.clear();
                loadedKeys.clear();
                return null;
            }
        });
    }

    /**
     * A key never stored hands null to the transformer; for example, a transformer that returns a
     * new empty value for null creates the entry on first use. The updater runs under the write
     * lock, on the value now in the map.
     */
    public void getOrCompute(final K key, final ValueUpdater<V> updater) {
        execute(new MapOperation<Void, K, V>() {

            @Override
            public <C extends Map<K, V>> Void apply(C map) {
                Map<K, V> keyContainer = map;
                if (!loadedKeys.contains(key)) {
                    V current = (V) keyContainer.get(key);
                    map.put(key, transformer.transform(current));
                    loadedKeys.add(key);
                }

                updater.update((V) map.get(key));

                return null;
            }
        });
    }

    /**
     * Readers usually get the cached view without locking. Two readers racing on an empty
     * reference may each build one, both over the same map.
     */
    public MapView<K, V> snapshot() {
        Snapshot<K, V> snapshot = snapshotRef.get();
        if (snapshot == null) {
            lock.readLock().lock();
            try {
                snapshot = new Snapshot<K, V>((Map<K, V>) entries);
                snapshotRef.set(snapshot);
            }
            finally {
                lock.readLock().unlock();
            }
        }
        return snapshot;
    }

    public boolean containsKey(K key) {
        lock.readLock().lock();
        try {
            return entries.containsKey(key);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The copy, the operation and the publication of the new map all happen inside one write lock,
     * so readers never see a half-made copy.
     */
    private <T> T execute(MapOperation<T, K, V> operation) {
        lock.writeLock().lock();
        try {
            HashMap<K, V> writable = entries;
            // If there is a snapshot, we must create a new map for
            // modification, so that the snapshot's map stays unchanged.
            Snapshot<K, V> snapshot = snapshotRef.getAndSet(null);
            if (snapshot != null) {
                writable = new HashMap<K, V>(entries);
                // The copy still shares value objects with the snapshot, so every key counts as
                // not yet transformed.
                loadedKeys.clear();
            }

            T result = operation.apply(writable);

            // Without a snapshot this reassigns the same map.
            entries = writable;

            return result;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    private interface MapOperation<T, Key, Value> {
        <C extends Map<Key, Value>> T apply(C map);
    }

    private ValueMapper<V> transformer;

    private HashMap<K, V> entries = new HashMap<K, V>();
    private AtomicReference<Snapshot<K, V>> snapshotRef;

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Keys whose value in the current map was produced or replaced since the last copy; guarded by
     * the write lock.
     */
    private HashSet<K> loadedKeys = new HashSet<K>();

}
