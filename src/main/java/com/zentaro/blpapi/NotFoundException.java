/*
 * Unchecked exception for a lookup that finds nothing; it may carry no text, a description, or a
 * description with a cause.
 */
package com.zentaro.blpapi;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }
    public NotFoundException(String description, Throwable cause) {
        super(description, cause);
    }
    public NotFoundException(String description) {
        super(description);
    }
}
