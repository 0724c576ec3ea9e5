/*
 * Declares five callbacks an authorization handler implements: client authorization with tokens
 * and identity details, events with a sync flag, a closed handle, requests and subscriptions.
 * Every callback except onEvent is keyed by a CompositeId client handle.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;

public interface AuthorizationCallbacks {
	void onAuthorization(ArrayList<String> tokens, Integer uuid, Integer seatType, Integer terminalId,
                         final String ipAddress, final String hostName,
                         final String appName, final String dcId,
                         long clientId,
                         CompositeId clientHandle
	);

	void onEvent(EventBase event, boolean sync) throws IOException;

	void onHandleClosed(CompositeId clientHandle);

	void onRequest(ElementImpl requestElement,
				   RequestMessage service,
				   OperationImpl operation,
				   long requestId,
				   CompositeId clientHandle);

	void onSubscription(long clientId, CompositeId clientHandle);
}
