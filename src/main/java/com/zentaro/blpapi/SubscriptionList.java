/*
 * Ordered, growable collection of Subscription values backed by an ArrayList, with each method
 * passing straight through to it. Duplicates and nulls are kept, and get or remove outside
 * 0..size-1 throw IndexOutOfBoundsException. The iterator is the list's own, so it fails fast if
 * the list changes during iteration.
 */
package com.zentaro.blpapi;

import java.util.ArrayList;
import java.util.Iterator;

public final class SubscriptionList implements Iterable<Subscription> {
    
    private ArrayList<Subscription> subscriptions;
    
    public SubscriptionList() {    
        subscriptions = new ArrayList<Subscription>();    
    }
    
    public SubscriptionList(int capacity) {
        subscriptions = new ArrayList<Subscription>(capacity);
    }

    public boolean add(Subscription subscription) {
	return subscriptions.add(subscription);
    }
    
    public void clear() {
	subscriptions.clear();
    }
    
    public Subscription get(int index) {
	return subscriptions.get(index);
    }
    
    public boolean isEmpty() {
	return subscriptions.isEmpty();
    }
    
    public Subscription remove(int index)  {
	return subscriptions.remove(index);
    }
    
    public int size() {
	return subscriptions.size();
    }
        
    public Subscription[] toArray() {
	// With a zero-length array passed in, ArrayList allocates a fresh array of exact size; the
	// array is new, but it holds the same Subscription objects as the list.
	return subscriptions.toArray(new Subscription[0]);
    }
    
    public Iterator<Subscription> iterator() {
        return subscriptions.iterator();
    }
}
