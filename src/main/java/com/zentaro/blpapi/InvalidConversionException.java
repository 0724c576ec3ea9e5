/*
 * Unchecked exception for a value that cannot be converted to the type asked for; it may carry a
 * description, a cause or both.
 */
package com.zentaro.blpapi;

public class InvalidConversionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidConversionException(String description) {
        super(description);
    }

    public InvalidConversionException(Throwable cause) {
        super(cause);
    }

    public InvalidConversionException(String description, Throwable cause) {
        super(description, cause);
    }
}
