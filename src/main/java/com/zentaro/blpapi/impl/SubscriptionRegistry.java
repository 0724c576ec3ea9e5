/*
 * Registers a callback for a message type and resolved token, returning an int id that unsubscribe
 * later takes; results arrive through onMessage.
 */
package com.zentaro.blpapi.impl;

public interface SubscriptionRegistry {
    interface SubscriptionCallback {
        void onMessage(OperationResult result, SchemaHolder tracker, ServiceIdentity identity, String errorMessage);
    };

    int subscribe(String messageType, int resolvedToken, SubscriptionCallback callback);

    int unsubscribe(int id);
}
