/*
 * Builds the user agent string once, when the class loads, from the library identifier, the
 * library version and four system properties, and returns it from getUserAgent.
 */
package com.zentaro.blpapi.impl;

public class UserAgentInfo {
    /**
     * Read when the class loads and again by each ServiceDownloadHelper resolve request, so
     * reassigning it later changes those requests but not the user agent already built.
     */
    public static String libraryIdentifier = "Library:Java";
    private static String userAgent;

    static {
        StringBuilder oss = new StringBuilder();
        oss.append("UserAgent=");
        oss.append(libraryIdentifier);
        oss.append(';');
        oss.append("Version:");
        oss.append(VersionInfoImpl.versionString());
        oss.append(';');
        oss.append('&');

        // append OS data
        oss.append("OS=");
        // Each field is written as Name:value followed by ';', with '&' between the library group
        // and the OS group; a missing property leaves its value empty.
        oss.append("Name:"); appendProperty(oss, "os.name"); oss.append(';');
        oss.append("Version:"); appendProperty(oss, "os.version"); oss.append(';');
        oss.append("VMVersion:"); appendProperty(oss, "java.version"); oss.append(';');
        oss.append("VMVendor:"); appendProperty(oss, "java.vendor"); oss.append(';');

        userAgent = oss.toString();
    }
    
    public static String getUserAgent() {
    	return userAgent;
    }
    
    private static void appendProperty(StringBuilder oss, String propertyName) {
        try {
            // If getProperty throws, the empty catch below keeps whatever was appended so far.
            String osProp = System.getProperty(propertyName);
            if (osProp == null) return;
            for (int i = 0; i < osProp.length(); ++i) {
                char c = osProp.charAt(i);
                // Separator characters become '?' plus two hex digits so a property value cannot
                // break the format; for example, the value 1;2 is written as 1?3B2.
                switch (c) {
                case ':':
                    oss.append("?3A"); break;
                case ';':
                    oss.append("?3B"); break;
                case '?':
                    oss.append("?3F"); break;
                case '%':
                    oss.append("?25"); break;
                case '&':
                    oss.append("?26"); break;
                case '=':
                    oss.append("?3D"); break;
                default:
                    oss.append(c); break;
                }
            }
        }
        catch (Throwable t) {
        }
    }
}
