package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

public class CaseInsensitiveName {
    private final String originalName;
    private final Name normalizedName;

    public CaseInsensitiveName(String s) {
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
        if (obj instanceof CaseInsensitiveName) {
            CaseInsensitiveName other = (CaseInsensitiveName) obj;
            return normalizedName.equals(other.normalizedName);
        }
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
