/*
 * Wraps the single response message of a request in an event. setMessageType builds an empty
 * response element for the named type and wraps it with the correlation id; until then isValid is
 * false and iteration yields nothing. The nested iterator treats the event as a list of zero or
 * one message.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

public class ResponseEvent extends EventBase {
    private static final Name permissionResponseName =
    	Name.getName("PermissionResponse");
    private static final Name permissionRequestOperationName =
    	Name.getName("PermissionRequestOperation");
    
    private CorrelationID correlationId;
    private EventImpl response;
    private RequestMessage registry;
    private OperationImpl messageType;
    
    public ResponseEvent(CorrelationID correlationId, RequestMessage registry) {
        this.correlationId = correlationId;
        this.registry = registry;
    }
    
    @Override
	public Event.EventType eventType() {
		return Event.EventType.RESPONSE;
	}

	@Override
	public boolean isValid() {
		return response != null;
	}
	
	public void setMessageType(Name typeName) {
		// PermissionResponse is built from the admin schema's PermissionRequestOperation type
		// instead of the registry, and messageType is left unset on this path.
		if (permissionResponseName.equals(typeName)) {
	        ElementImpl message = ElementFactory.createElement(
	                EventFactoryRegistry.getAdminSchema().getSession()
					.getType(permissionRequestOperationName)
					.getElementByName(typeName), false);
	        response = new EventImpl(message, correlationId);
	    } else {
			try {
				messageType = registry.findOperationByName(typeName);
			} catch (NotFoundException e) {
				// Rethrown with a message naming the unknown type, and response is left as it was.
				throw new NotFoundException("Unknown messageType " + typeName);
			}
	        ElementImpl message = ElementFactory.createElement(
	                messageType.getResponseBaseDefinition(), false);
	        response = new EventImpl(message, correlationId);
	    }
	}
    
    public EventImpl getResponse() {
        return response;
    }
    
    public OperationImpl getMessageType() {
    	return messageType;
    }

	@Override
	protected SubscriptionIterator createIterator() {
		return new ResponseMessageIterator();
	}

	private final class ResponseMessageIterator implements SubscriptionIterator {
		private int index = 0;

		@Override
		public boolean isValid() {
			return index < responseCount();
		}

		@Override
		public boolean next() {
			// With one response, index goes from 0 to 1 and this returns false, so a loop sees
			// exactly one message; current does not look at index.
			return ++index < responseCount();
		}

		@Override
		public EventImpl current() {
			return getResponse();
		}
		
		private int responseCount() {
			return getResponse() != null ? 1 : 0;
		}
	}
}
