/*
 * Holds one shared RequestMessage.EventFactory whose two methods each wrap the request in a
 * TopicMessageAppender. The flagged variant passes true as the extra constructor argument.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

public final class EventFactoryHolder {

	private static final RequestMessage.EventFactory factory = 
		new RequestMessage.EventFactory(){
			public Event createEvent(RequestMessage r) {
				return new TopicMessageAppender(r);
			}
			public Event createFlaggedEvent(RequestMessage r) {
				return new TopicMessageAppender(r, true);
			}
	};

	private EventFactoryHolder() {}
	
	public static RequestMessage.EventFactory getFactory() {
		return factory;
	}
}
