/*
 * Service name key that keeps the caller's spelling for toString and compares by a lower-cased
 * Name.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

public class ServiceLookupRequest {
    private final String originalName;
    private final Name normalizedName;

    /**
     * s must not be null, since it is lower-cased immediately.
     */
    public ServiceLookupRequest(String s) {
        originalName = s;
        normalizedName = Name.getName(s.toLowerCase());
    }

    @Override
    public String toString() {
        return originalName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServiceLookupRequest) {
            ServiceLookupRequest other = (ServiceLookupRequest) obj;
            return normalizedName.equals(other.normalizedName);
        }
        // A plain String also counts as equal when it matches the normalized name ignoring case.
        if (obj instanceof String) {
            String s = (String) obj;
            return normalizedName.toString().equalsIgnoreCase(s);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return normalizedName.hashCode();
    }
}
