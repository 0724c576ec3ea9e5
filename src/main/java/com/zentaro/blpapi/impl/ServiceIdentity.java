package com.zentaro.blpapi.impl;

/**
 * Identity of a downloadable service schema: its object name and its version. It is the key of
 * the schema cache, so two identities are equal when both name and version are equal.
 */
public final class ServiceIdentity {
    private final String name;
    private final String version;

    /**
     * Neither argument may be null, because equals, hashCode and compareVersion dereference both.
     */
    public ServiceIdentity(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The name under which the best version of this schema is kept.
     */
    public String getServiceName() {
        return name;
    }

    /**
     * Compares the versions part by part ("1.10.0" is newer than "1.9.2"), numerically where both
     * parts are numbers and as text otherwise; a version with more parts is newer when the shared
     * parts are equal.
     */
    public int compareVersion(ServiceIdentity other) {
        // split takes a regex, hence the escaped dot. Trailing empty parts are dropped, so "1.2."
        // splits like "1.2".
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < mine.length && i < theirs.length; i++) {
            int cmp;
            try {
                cmp = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
            } catch (NumberFormatException e) {
                cmp = mine[i].compareTo(theirs[i]);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        // "1.2" against "1.2.0" gives -1. A result of zero does not imply equals: "1.01" and "1.1"
        // compare as 0, and names are never compared.
        return Integer.compare(mine.length, theirs.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceIdentity)) {
            return false;
        }
        ServiceIdentity other = (ServiceIdentity) obj;
        return name.equals(other.name) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + version;
    }
}
