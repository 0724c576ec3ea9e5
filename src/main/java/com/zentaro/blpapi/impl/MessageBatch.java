/*
 * Counts incoming entries per timestamp key and then replays them as data-loss admin events
 * through an iterator. While the batch is open, addMessages tallies each entry from a
 * BerEntryReader into counts. createIterator closes the batch under the same lock and hands the
 * shared counts map to a MessageBatchIterator. For each key the iterator asks the SchemaMap for
 * its Tick list: with expandAll one event carries every correlation ID of the key, otherwise one
 * event is made per Tick. Each event carries the batch ID, "InProc" and the key's count.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageBatch extends EventBase {

    private Event.EventType eventType = Event.EventType.ADMIN;
    private boolean valid = true;
    private boolean expandAll;
    private SchemaMap index;
    /**
     * Taken from the static batchCounter at construction, so it differs for every batch in the
     * process; for example, the third batch built gets "3".
     */
    private final String batchId;
    private Map<Long, Integer> counts;
    private final Object lock;
    /**
     * True until createIterator runs; it is read and written only under lock.
     */
    private boolean open;

    private final static class MessageBatchIterator 
                                    implements SubscriptionIterator {
	private final Map<Long,Integer> counts;
	private final Iterator<Long> keys;
	private boolean valid;
	private EventImpl current;
	private final SchemaMap index;
	private final String batchId;
	private boolean expandAll;
	private List<Tick> matches;
	private int matchCount;
	
	/**
	 * Starts on the first key that has at least one Tick, or is invalid when none has. A fresh
	 * iterator's current() is therefore already the first event, and next() moves to the second.
	 */
	private MessageBatchIterator(
		String batchId, 
		SchemaMap index, 
		boolean expandAll, 
		Map<Long,Integer> counts) 
	{
	    this.batchId = batchId;
	    this.expandAll = expandAll;
	    this.index = index;
	    this.counts = counts;
	    this.keys = this.counts.keySet().iterator();
	    matchCount = 0;
	    if (keys.hasNext()) {
		matches = new ArrayList<Tick>();
		this.valid = advanceKey();
	    } else {
		valid = false;
	    }
	}
	
	/**
	 * In per-Tick mode the remaining Ticks of the current key are used before moving on; in
	 * expandAll mode each call goes straight to the next key with matches. Once false is returned
	 * the iterator stays invalid.
	 */
	public boolean next() {
	    if (!valid) return false;
	    if (!expandAll) {
		 // if there is another correlation on the current key, use it
		 if (advanceMatch()) return true;
	    }
	    // must advance key, check for another key with matches
	    valid = keys.hasNext() ? advanceKey() : false;
	    assert(valid == false || current != null);
	    return valid;
	}
	
	public boolean isValid() {
	    return valid;
	}

	public EventImpl current() 
	{
	    return valid ? current : null;
	}
	
	//must update current
	private boolean advanceMatch() 
	{
	    // advance only within the scope of the current key
	    Tick info = popMatch();
	    if (info == null) return false;
	    
	    // The new event reuses the root element and service of the previous event and swaps in
	    // this Tick's correlation ID and subscription string, so all per-Tick events of a key
	    // share the data-loss body built in loadNextKey.
	    current = new EventImpl(
	                current.getRootElement(), 
	                info.getCorrelationId(), 
	                info.getSubscriptionString(),
	                current.getServiceImpl());
	    
	    return true;
	}
	
	/**
	 * Ticks are consumed from the end of the list backwards, and matchCount is the number still
	 * unconsumed. For a key with Ticks [a, b, c], loadNextKey pops c for the first event, then
	 * next() yields b and then a.
	 */
	private Tick popMatch() {
	    if (matchCount > 0) {
		--matchCount;
		Tick info = matches.get(matchCount);
		return info;
	    } 
	    return null;
	}
	
	// advances to the next key that has matches
	private boolean advanceKey()
	{
	    // Skips keys whose Tick list is empty and returns false only once the keys run out without
	    // a match. Callers must check keys.hasNext() first, because loadNextKey asserts it.
	    boolean gotMatch = false;
	    do {
		gotMatch = loadNextKey();
		if (gotMatch) {
		    return true;
		}
	    } while (keys.hasNext());
	    return false;
	}
	
	// precondition: keys.hasNext()
	// loads the matches of the next key; false if it has none
	private boolean loadNextKey() 
	{
	    assert(keys.hasNext());
	    Long key = keys.next();
	    assert(key != null);
	    // matches is replaced for each key, so matchCount has to be reset from its size here
	    // before popMatch or peekMatch read it.
	    matches = index.getTopics(key);
	    matchCount = matches.size();
	    Tick topInfo;
	    // In expandAll mode the first Tick is only peeked, because the whole list goes into one
	    // event.
	    if (expandAll) {
		topInfo = peekMatch();
	    } else {
		// consume the first match
		topInfo = popMatch();
	    }
	    if (topInfo == null) return false;
	    
	    if (expandAll) {
		List<CorrelationID> correlationIds = 
		            new ArrayList<CorrelationID>();
		for (Tick info : matches) {
		    correlationIds.add(info.getCorrelationId());
		}
		// counts.get(key) cannot return null here because the key came from counts' own key set.
		current = AdminEventsUtil.createDataLossEvent(
		                                    defaultFactory(), 
		                                    correlationIds, 
		                                    batchId, 
		                                    "InProc", 
		                                    counts.get(key).intValue());
	    } else {
		current = AdminEventsUtil.createDataLossEvent(
		                                    defaultFactory(), 
		                                    topInfo.getCorrelationId(), 
		                                    batchId, "InProc", 
		                                    counts.get(key).intValue());
	    }
	    
	    return true;
	}

	/**
	 * Returns the first element, whereas popMatch takes from the end.
	 */
	private Tick peekMatch() 
	{
	    if (matchCount > 0)
		return matches.get(0);
	    return null;
	}
    }
    
    private static AtomicInteger batchCounter = new AtomicInteger();

    private static SchemaDefinitions defaultFactory() 
    {
	return AdminEventsUtil.getAdminSchema().getSession();
    }

    public MessageBatch(SchemaMap index, boolean expandAll) {

	this.index = index;
	this.expandAll = expandAll;
	this.counts = new HashMap<Long,Integer>();
	this.open=true;
	this.lock = new Object();
	batchId = Integer.toString(batchCounter.incrementAndGet());
    }

    @Override
    public boolean isValid() {
	return valid;
    }

    @Override
    public SubscriptionIterator createIterator() {
	// Closing under lock means an addMessages call either finishes its whole reader loop before
	// open turns false, or is refused afterwards.
	synchronized (lock) {
	    open = false;
	}
	return new MessageBatchIterator(batchId, index, expandAll, counts);
    }

    /**
     * Returns false and reads nothing once createIterator has run. Otherwise it drains the reader,
     * adding one to the count for each entry's timestamp; for example, timestamps 5, 5, 7 leave
     * counts {5=2, 7=1}.
     */
    public boolean addMessages(BerEntryReader reader) {
	boolean accepting = false;
	synchronized (lock) {
	    if (open) {
		while (reader.isValid()) {
		    long entry = reader.getEntry().getTimestamp();
		    Integer countObj = counts.get(entry);
		    if (null == countObj) {
			counts.put(entry, new Integer(1));
		    } else {
			counts.put(entry, 
				new Integer(countObj.intValue() + 1));
		    }
		    reader.next();
		}
		accepting = true;
	    }
	}
	return accepting;
    }

    @Override
    public Event.EventType eventType() {
	return eventType;
    }
}
