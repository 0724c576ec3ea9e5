/*
 * Checks that removing or clearing keys makes the next lookup compute a value from nothing again.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The copy-on-write cache behind HandleRegistry.
 */
public class SnapshotCacheTest {

    private static SnapshotCache<String, String> cache() {
        // The mapper gives "new" for null and appends a quote otherwise, so "new" shows that no
        // earlier value was found; a kept "v" or "new" would read as "v'" or "new'".
        return new SnapshotCache<String, String>(new SnapshotCache.ValueMapper<String>() {
            public String transform(String value) {
                return value == null ? "new" : value + "'";
            }
        });
    }

    /**
     * Returns what the updater was given, or null if it was never called.
     */
    private static String seen(SnapshotCache<String, String> cache, String key) {
        final AtomicReference<String> seen = new AtomicReference<String>();
        cache.getOrCompute(key, new SnapshotCache.ValueUpdater<String>() {
            public void update(String value) {
                seen.set(value);
            }
        });
        return seen.get();
    }

    @Test
    public void removedKeyIsComputedAgain() {
        SnapshotCache<String, String> cache = cache();
        cache.put("a", "v");
        cache.remove("a");
        assertEquals("new", seen(cache, "a"));
    }

    @Test
    public void clearedKeyIsComputedAgain() {
        SnapshotCache<String, String> cache = cache();
        seen(cache, "a");
        cache.clear();
        assertEquals("new", seen(cache, "a"));
    }
}
