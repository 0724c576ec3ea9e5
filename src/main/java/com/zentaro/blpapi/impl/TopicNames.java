package com.zentaro.blpapi.impl;

/**
 * Topic strings as a V3 publisher exchanges them with the platform. Topics arriving in a request
 * are reduced to the absolute form without options before the topic registry sees them, and
 * topic names listed on a control topic carry the absolute "//" prefix.
 */
final class TopicNames {
    private static final String ABSOLUTE_PREFIX = "//";

    private TopicNames() {
    }

    /**
     * For example "//blp/mktdata/IBM?fields=LAST_PRICE" gives "//blp/mktdata/IBM", and
     * "blp/mktdata/IBM" gives "//blp/mktdata/IBM".
     */
    static String normalize(String topic) {
        return withPrefix(TopicNameParser.stripQuery(topic));
    }

    /**
     * Unlike TopicNameParser.getServiceName, a topic with no service part gives null instead of
     * throwing.
     */
    static String getServiceName(String topic) {
        // Only the parser's IllegalArgumentException becomes null; any other exception still
        // reaches the caller.
        try {
            return TopicNameParser.getServiceName(topic);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A null or empty name gives null. A name that is already absolute is returned unchanged, and
     * a name starting with a single '/' gets one more.
     */
    static String withPrefix(String topicName) {
        if (topicName == null || topicName.length() == 0) {
            return null;
        }
        if (topicName.startsWith(ABSOLUTE_PREFIX)) {
            return topicName;
        }
        // One more slash, not two, so "/blp/mktdata" becomes "//blp/mktdata" and not
        // "///blp/mktdata".
        if (topicName.charAt(0) == '/') {
            return '/' + topicName;
        }
        return ABSOLUTE_PREFIX + topicName;
    }
}
