/*
 * Unchecked exception carrying an optional message and cause, with description() as another name
 * for the message.
 */
package com.zentaro.blpapi;

public class RequestQueueOverflowException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RequestQueueOverflowException() {
        super();
    }
    public RequestQueueOverflowException(String description) {
        super(description);
    }
    public RequestQueueOverflowException(Throwable cause) {
        super(cause);
    }
    public RequestQueueOverflowException(String description,
            Throwable cause) {
        super(description,cause);
    }
    
    /**
     * Returns whatever getMessage gives: null for the no-argument constructor, and the cause's
     * toString for the cause-only one.
     */
    public String description() {
        return getMessage();
    }
}
