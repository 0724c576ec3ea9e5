/*
 * Unchecked exception for a correlation id already in use, with a description.
 */
package com.zentaro.blpapi;

public class DuplicateCorrelationIDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateCorrelationIDException(String description) {
        super(description);
    }
}
