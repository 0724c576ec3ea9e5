package com.zentaro.blpapi.impl;

/**
 * Receives the outcome of one object id resolve request: a result per topic, by its index in the
 * request, and then the completion of the whole request.
 */
public interface ResolveCallback {

    /**
     * Reports the outcome of the whole request, after any per-topic results.
     */
    void onComplete(OperationResult result);

    /**
     * resolvedTopic is null when the result is an error.
     */
    void onTopicResult(int index, OperationResult result, String resolvedTopic);
}
