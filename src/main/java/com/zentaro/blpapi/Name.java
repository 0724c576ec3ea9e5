package com.zentaro.blpapi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An identifier for schema elements, operations and message types. getName interns, so two
 * Names made by getName from the same string are the same object and may be compared with ==.
 */
public final class Name {
    /**
     * Shared by all threads. Nothing here removes entries, so every string passed to getName stays
     * held.
     */
    private static final ConcurrentMap<String, Name> names =
            new ConcurrentHashMap<String, Name>();

    private final String value;

    /**
     * Names built with the constructor are not interned. Compare them with equals, not ==.
     */
    public Name(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Name must not be null");
        }
        this.value = value;
    }

    /**
     * Returns the one Name for this string, creating it on first use.
     */
    public static Name getName(String value) {
        // A null value throws NullPointerException at this lookup, since ConcurrentHashMap takes
        // no null keys.
        Name name = names.get(value);
        if (name == null) {
            Name created = new Name(value);
            // If another thread stored a Name first, its instance wins and ours is dropped, so all
            // callers share one.
            name = names.putIfAbsent(value, created);
            if (name == null) {
                name = created;
            }
        }
        return name;
    }

    /**
     * Returns the Name for this string, or null if getName was never called with it.
     */
    public static Name findName(String value) {
        // Checks for null first because the map lookup would throw on it.
        return value == null ? null : names.get(value);
    }

    /**
     * Checks for an existing Name without creating one.
     */
    public static boolean hasName(String value) {
        return findName(value) != null;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof Name && value.equals(((Name) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
