package com.zentaro.blpapi.impl;

/**
 * Completion callback of a service open or registration job. The service is null when the job
 * failed.
 */
public interface ServiceCallback {
    /**
     * Check result first; service may only be used when the job succeeded.
     */
    void onComplete(OperationResult result, RequestMessage service);
}
