/*
 * Unchecked exception that only forwards its message and cause to RuntimeException, so code can
 * throw it without declaring it.
 */
package com.zentaro.blpapi.impl;

public class ImplRuntimeException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;

    public ImplRuntimeException() {
        super();
    }

    public ImplRuntimeException(String s) {
        super(s);
    }

    public ImplRuntimeException(Throwable t) {
        super(t);
    }

    public ImplRuntimeException(String s, Throwable t) {
        super(s, t);
    }
    
    

}
