/*
 * Callback for session results: onEvent receives a typed result with an error description, and
 * onNotification receives a result only.
 */
package com.zentaro.blpapi.impl;

public interface SessionEventListener {
        
    
    void onEvent(
            int eventType,
            OperationResult event,
            String errorDescription);
    
    void onNotification(
            OperationResult event);    
}
