package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import com.zentaro.blpapi.SessionOptions;

import org.junit.Test;

/**
 * A subscription string is resolved against the session's default service and topic prefix
 * before its service is looked up, as SubscriptionManager2 does.
 */
public class TopicNameParserTest {

    private static String resolve(String topic, SessionOptions options) {
        // The defaults are passed in from the options, so whatever the session options hold
        // decides the result.
        return TopicNameParser.resolveTopic(topic,
                options.getDefaultSubscriptionService(), options.getDefaultTopicPrefix());
    }

    @Test
    public void relativeTopicsTakeTheDefaultServiceAndPrefix() {
        SessionOptions options = new SessionOptions();
        String resolved = resolve("IBM US Equity", options);
        // With default options, a relative topic becomes the default service, then "/ticker/",
        // then the topic, with its spaces kept.
        assertEquals("//blp/mktdata/ticker/IBM US Equity", resolved);
        // The service name is "//" plus the next path segment, here "//blp/mktdata".
        assertEquals("//blp/mktdata", TopicNameParser.getServiceName(resolved));
        // a leading '/' keeps the prefix out, and an absolute topic is left as it is
        assertEquals("//blp/mktdata/cusip/097023105", resolve("/cusip/097023105", options));
        assertEquals("//blp/refdata/IBM?fields=LAST_PRICE",
                resolve("//blp/refdata/IBM?fields=LAST_PRICE", options));
        // The service name also ends before the topic and its query string.
        assertEquals("//blp/refdata",
                TopicNameParser.getServiceName("//blp/refdata/IBM?fields=LAST_PRICE"));
    }

    @Test
    public void theDefaultsComeFromTheSessionOptions() {
        SessionOptions options = new SessionOptions();
        options.setDefaultSubscriptionService("//acme/prices");
        options.setDefaultTopicPrefix("isin");
        String resolved = resolve("US0378331005", options);
        // The prefix is joined with '/' on both sides, giving "//acme/prices" + "/isin/" +
        // "US0378331005".
        assertEquals("//acme/prices/isin/US0378331005", resolved);
        assertEquals("//acme/prices", TopicNameParser.getServiceName(resolved));
    }
}
