/*
 * A checked exception type whose four constructors pass the message and cause straight to
 * Exception.
 */
package com.zentaro.blpapi.impl;

public class ImplException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImplException() {
        super();
    }

    public ImplException(String message) {
        super(message);
    }

    public ImplException(Throwable cause) {
        super(cause);
    }
    
    public ImplException(String message, Throwable cause) {
        super(message, cause);
    }
}
