/*
 * Creates request contexts from increasing integer ids starting at 1 and maps each context by its
 * user handle id, holding the store's lock for every access. isCurrent is true only when the map
 * holds that exact context object for its id.
 */
package com.zentaro.blpapi.impl;

import java.util.HashMap;

public class IdentityStore {
	private HashMap<Integer, RequestContext> contexts;
	private int lastId;
	
	
	public IdentityStore() {
		this.contexts = new HashMap<Integer, RequestContext>();
		this.lastId = 0; 
	}
	
	public RequestContext createContext() {
		synchronized (this) {
			RequestContext context = new RequestContext(++lastId);
			contexts.put(context.getUserHandleId(), context);
			
			return context;
		}	
	}


	public RequestContext getContext(int userHandleId) {
		synchronized (this) {
			return contexts.get(new Integer(userHandleId));			
		}
	}

	public boolean isCurrent(RequestContext identity) {
		synchronized (this) {
			return (identity == contexts.get(identity.getUserHandleId()));
		}
	}
}
