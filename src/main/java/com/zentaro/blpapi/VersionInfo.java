/*
 * Gives static, read-only access to the library's version parts and full version string. Each call
 * asks VersionInfoImpl afresh, and this class holds no state or cache.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.VersionInfoImpl;

public class VersionInfo {

    public static int majorVersion() {
        return VersionInfoImpl.majorVersion();
    }

    public static int minorVersion() {
        return VersionInfoImpl.minorVersion();
    }

    public static int patchVersion() {
        return VersionInfoImpl.patchVersion();
    }
    
    public static int buildVersion() {
        return VersionInfoImpl.buildVersion();
    }
    
    public static String versionString() {
        return VersionInfoImpl.versionString();
    }
}
