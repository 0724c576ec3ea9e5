/*
 * Holds the library version as four numbers and exposes them one by one, as a dotted string and as
 * a ShortQuad.
 */
package com.zentaro.blpapi.impl;

public class VersionInfoImpl {
    /**
     * These fields are private and have no setters, so the version stays fixed for the life of the
     * class.
     */
    private static int majorVersionNumber = 3; 
    private static int minorVersionNumber = 6;
    private static int patchVersionNumber = 1;
    private static int buildVersionNumber = 0;

    /**
     * Static fields initialize in textual order, so this string and the ShortQuad below must come
     * after the four numbers; here they give 3.6.1.0.
     */
    private static String versionStringValue = 
	    majorVersionNumber + "." +
	    minorVersionNumber + "." + 
	    patchVersionNumber + "." + 
	    buildVersionNumber;

    private static ShortQuad versionInfo = new ShortQuad(
                        majorVersionNumber,
                        minorVersionNumber,
	                patchVersionNumber,
			buildVersionNumber);


    public static int majorVersion()
    {
        return majorVersionNumber;
    }

    public static int minorVersion()
    {
        return minorVersionNumber;
    }

    public static int patchVersion()
    {
        return patchVersionNumber;
    }

    public static int buildVersion()
    {
        return buildVersionNumber;
    }

    public static String versionString()
    {
        return versionStringValue;
    }

    public static ShortQuad getVersionInfo()
    {
        return versionInfo;
    }
}
