/*
 * Static helpers for topic strings of the form "//host/service/rest?query". getServiceName finds
 * the "//host/service" prefix and checks its shape, and getTopicName, isReserved and
 * isControlTopic all build on it. resolveTopic turns a relative topic into an absolute one from a
 * prefix and a path, while stripQuery and getPathWithoutService cut off the query and leading
 * segments.
 */
package com.zentaro.blpapi.impl;

/**
 * String manipulations for converting topic names relative/absolute forms
 *
 */
public final class TopicNameParser {
    private static String blpPrefix = "BLP:";
    private static String controlTopicListPrefix = "/BLP:CONTROL/TOPICLIST";
    private static String legacyTopicListPrefix = "/BLPCONTROL/TOPICLIST";

    /**
     * Needs a non-empty host and service, each followed by '/'. Trace for "//host/svc/IBM": the
     * first slash after index 2 is at 6, the search restarts at 7, and the next slash is at 10,
     * giving "//host/svc". Both "//host/svc", which has no slash after the service, and
     * "//host//x", which has an empty service, throw.
     */
    public static String getServiceName(String topic) {

        if (!topic.startsWith("//")) { // not absolute
            throw new IllegalArgumentException("Invalid topic string: " + topic);
        }
        int nextSlashIndex = -1;
        int currentIndex = 2; // start after "//"
        if ((nextSlashIndex = topic.indexOf('/', currentIndex)) <= currentIndex
            || (currentIndex = nextSlashIndex + 1) >= topic.length()
            || (nextSlashIndex = topic.indexOf('/', currentIndex)) <= currentIndex ) {
            throw new IllegalArgumentException("Invalid topic string: " + topic);
        }
        return topic.substring(0, nextSlashIndex);
    }

    /**
     * Trace with prefix "//host", path "svc" and topic "IBM": the result is "//host" + "/" + "svc"
     * + "/" + "IBM" = "//host/svc/IBM". With an empty path it is "//host/IBM", and a topic such as
     * "/x" skips the path to give "//host/x".
     */
    public static String resolveTopic(String relativeTopic,
                               String prefix,
                               String path) {

        if (relativeTopic == null || relativeTopic.length() <= 0) {
            throw new IllegalArgumentException("Bad topic String: " +
                                               relativeTopic);
        }

        // topic is absolute already
        if (relativeTopic.startsWith("//")) {
            return relativeTopic;
        }

        // build prefix + path + relativeTopic with '/' separators
        StringBuilder builder = new StringBuilder(prefix);

        // the path is only inserted when the relative topic does not
        // start with '/'
        if (relativeTopic.charAt(0) != '/') {
            // insert '/' before path unless path starts with one
            if ((path.length() == 0) || (path.charAt(0) != '/')) {
                builder.append('/');
            }
            builder.append(path);
            // insert '/' after path if necessary
            if ((path.length() > 0) &&
                (path.charAt(path.length()-1) != '/')) {
                builder.append('/');
            }
        }
        builder.append(relativeTopic);
        return builder.toString();
    }

    // get rid of server name prefix
    public static String getTopicName(String topic) {
        // Drops the service prefix and the slash after it, so "//host/svc/IBM" gives "IBM". It
        // throws in the same cases as getServiceName.
        return topic.substring(getServiceName(topic).length()+1);
    }

    // strip the query string and the leading service components
    public static String getPathWithoutService(String topic) {
        // Trace for "//host/svc/a/b/c": the five skipped slashes sit at 0, 1, 6, 10 and 12, so the
        // result is "b/c". For "/p1/p2/x" two slashes are skipped, giving "p2/x". A path that does
        // not start with '/', or one with too few slashes, comes back whole.
        String path;
        int queryIndex = -1;
        // trim off query String
        if ((queryIndex = topic.indexOf('?')) < 0) {
            path = topic;
        } else {
            path = topic.substring(0, queryIndex);
        }

        final int sz = path.length();
        int pathCount = 0;
        if (TopicNameParser.isAbsolute(path)) {
            // absolute topic: skip the first five '/' separators
            pathCount = 5;
        } else if (path.charAt(0) == '/') {
            //looks like "/path1/path2"
            pathCount = 2;
        }

        int lastIndex = 0;
        for (int i = 0; i < pathCount; ++i) {
            if (lastIndex >= sz) {
                return path;
            } else if ((lastIndex = topic.indexOf('/', lastIndex)) < 0) {
                return path;
            } else {
                ++lastIndex;
            }
        }
        return (lastIndex < sz) ? path.substring(lastIndex) : path;
    }

    public static String stripQuery(String topic) {
        int queryIndex = topic.indexOf('?');
        if (queryIndex == -1) {
            return topic;
        } else {
            return topic.substring(0, queryIndex);
        }

    }

    /**
     * True when the segment right after the service begins with "BLP:", as in "//host/svc/BLP:x".
     * A malformed topic, or one that ends right after the service slash, gives false.
     */
    public static boolean isReserved(String topic) {
        final int hostIdx;
        try {
            hostIdx = getServiceName(topic).length();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (topic.length() <= hostIdx+1) {
            return false;
        }
        return topic.substring(hostIdx+1).startsWith(blpPrefix);
    }

    /**
     * The remainder keeps its leading '/', because getServiceName succeeds only when a slash
     * follows the service. That is why both prefixes start with '/'. Malformed topics give false.
     */
    public static boolean isControlTopic(String topic) {
        try {
            final String topicWithoutService = topic.substring(
                    getServiceName(topic).length());
            return topicWithoutService.startsWith(controlTopicListPrefix)
                   || topicWithoutService.startsWith(legacyTopicListPrefix);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isAbsolute(String topic) {
        return topic.startsWith("//");
    }

}
