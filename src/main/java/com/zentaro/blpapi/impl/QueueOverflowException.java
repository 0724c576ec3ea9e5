package com.zentaro.blpapi.impl;

/**
 * Checked, so every caller must decide what happens to a request that did not fit in the queue.
 */
public class QueueOverflowException extends ImplException {
    /**
     * A fixed value keeps the serialized form readable across class changes.
     */
    private static final long serialVersionUID = 1L;

    public QueueOverflowException(String description) {
        super(description);
    }
}
