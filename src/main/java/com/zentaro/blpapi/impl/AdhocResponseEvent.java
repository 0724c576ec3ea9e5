/*
 * Wraps one ad hoc response buffer as a typed event. The constructor logs a warning and leaves the
 * event invalid, with no fields stored, when the correlation id or the data is null. Otherwise
 * createIterator gives a message iterator a duplicate of the buffer, so iterating never moves the
 * stored buffer's position.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;

final class AdhocResponseEvent extends TypedEvent {
	private boolean valid;
	private CorrelationID correlationId;
	private ByteBuffer data;
	private RequestMessage service;
	
	public AdhocResponseEvent(Event.EventType eventType, CorrelationID correlationId,
			RequestMessage service, ByteBuffer data) {
		super(eventType);
		
		if (correlationId == null || data == null) {
			EventFactory.logger.warning(
					"AdhocResponseEvent: bad correlation id or event data");
			valid = false;
			return;
		}
		
		this.valid = true;
		this.correlationId = correlationId;
		this.data = data;
		this.service = service;
		
	}
	
	public boolean isValid() {
		return valid;
	}

	public SubscriptionIterator createIterator() {
		return new AdhocResponseMessageIterator(correlationId, service,
				data.duplicate());
	}

}
