/*
 * Turns a newline-separated feature-usage string into messages. The result holds a default message
 * built once from the user agent, plus one message for prefixed feature entries and one for all
 * other lines. Each message body is NUL-terminated ASCII padded to a multiple of 4 characters.
 */
package com.zentaro.blpapi.impl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FeatureUsageBuilder {
    private static String               newline         = "\n";
    private static String               featurePrefix   = "FeatureUsage//";
    private static char                 separator       = '&';
    private static char[]               padding         = new char[3];

    private static ArrayList<TypedIdentifier> defaultMessages;
    private static TypedIdentifier      defaultMessage;

    static {
        defaultMessages = new ArrayList<TypedIdentifier>(1);
        defaultMessage = createMessage(9, new StringBuilder(
                UserAgentInfo.getUserAgent()));
        defaultMessages.add(defaultMessage);
    }

    /**
     * Null input returns a copy of the default list, so callers may modify it. Lines starting with
     * FeatureUsage// lose the prefix and are joined with '&', and other lines are joined with
     * newlines. Example: lines FeatureUsage//a, x and FeatureUsage//b give body a&b for id 1047
     * and x for id 4098.
     */
    public static ArrayList<TypedIdentifier> buildFeatureMessages(String features) {
        if (features == null) {
            return new ArrayList<TypedIdentifier>(defaultMessages);
        }
        StringBuilder featureList = null;
        StringBuilder legacyIds = null;
        String[] featureUsages = features.split(newline);
        for (int iter = 0; iter < featureUsages.length; ++iter) {
            String usage = featureUsages[iter];

            if (usage.startsWith(featurePrefix)) {
                if (featureList == null) {
                    featureList = new StringBuilder();
                }
                else {
                    featureList.append(separator);
                }
                featureList.append(usage, featurePrefix.length(), usage.length());
            }
            else {
                if (legacyIds == null) {
                    legacyIds = new StringBuilder(usage);
                }
                else {
                    legacyIds.append("\n");
                    legacyIds.append(usage);
                }
            }
        }
        ArrayList<TypedIdentifier> result = new ArrayList<TypedIdentifier>();
        result.add(defaultMessage);
        if (featureList != null && featureList.length() > 0) {
            result.add(createMessage(1047, featureList));
        }
        if (legacyIds != null && legacyIds.length() > 0) {
            result.add(createMessage(4098, legacyIds));
        }
        return result;
    }

    /**
     * Mutates the builder: appends a NUL unless one already ends it, then pads to a multiple of 4.
     * Example: 5 characters become 6 with the NUL, then 8 after 2 padding characters, so the
     * length argument is 8 / 4 = 2. The builder must not be empty, because its last character is
     * read.
     */
    private static TypedIdentifier createMessage(int id, StringBuilder array) {
        if (array.charAt(array.length() - 1) != 0) {
            array.append((char) 0);
        }
        int padded = 4 - (array.length() & 0x03);
        padded &= 0x03;
        array.append(padding, 0, padded);
        try {
            return new BinaryElement(id,
                    array.toString().getBytes("US-ASCII"), array.length() / 4);
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
