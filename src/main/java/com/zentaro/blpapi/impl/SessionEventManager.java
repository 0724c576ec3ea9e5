/*
 * Buffers session events and hands them out in one of two modes. With a session handler, two
 * self-scheduling queues push events to the handler on dispatcher threads. Without one, callers
 * pull events through nextEvent or tryNextEvent, and a semaphore counts one permit per queued
 * entry. Every accepted event raises pendingEventCount under the lock, and consuming it lowers the
 * count. Crossing the high warning mark queues a slow-consumer admin event at the front of the
 * queue, and falling to the low mark queues a cleared event. At highWaterMark, data events are
 * merged into a batch instead of being counted. publishLastEvent stops further input and delivers
 * the last event once the count drains to zero; the synchronous branch of setDispatchMode waits
 * for that delivery to be consumed.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Name;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionEventManager
{
    private final SessionImpl.EventHandler session;
    private final EventQueue                     eventQueue;
    private final Semaphore                      eventsAvailable;
    private final ReentrantLock                  lock;
    /**
     * The hard limit on pending events; at or above it, the data path merges events into batches
     * instead of counting each one.
     */
    private final int                            highWaterMark;
    private final int                            slowConsumerWarningHiWaterMark;
    private final int                            slowConsumerWarningLoWaterMark;
    private final EventQueue                     slowEventQueue;
    private       int                            pendingEventCount;
    private       int                            droppedEventCount;
    private       long                           totalDroppedEvents;
    private       boolean                        slowConsumer;
    private       boolean                        stopped;
    private       boolean                        ownsDispatcher;
    private       SchemaDefinitions                             eventHandler;

    private       EventBase                             lastEvent;
    private final AtomicInteger                  lastEventState;
    // Last event state: 0 until the last event is queued, 1 once it is queued,
    // 2 once it has been consumed by the session handler.
    private final int                    STATE_COMPLETE_NO_FOLLOW  = 0;
    private final int                    STATE_EVENT_COMPLETE      = 1;
    private final int                    STATE_COMPLETE_WITH_FOLLOW= 2;

    private final MessageListener       normalEventCallback;
    private final MessageListener       priorityEventCallback;
    private final MessageListener       lastEventCallback;

    private final ThreadPoolEventDispatcher dispatcher;
    private Logger                      logger;

    private static final Name slowConsumerWarningName =
        Name.getName("SlowConsumerWarning");
    private static final Name slowConsumerClearedName =
        Name.getName("SlowConsumerWarningCleared");

    public SessionEventManager(
            SessionImpl.EventHandler    session,
            ThreadPoolEventDispatcher          dispatcher,
            SessionParameters                  hostOptions,
            SchemaDefinitions eventHandler,
            int id)
    {
        this.logger = LoggerFactory
                .getLogger("blpapi.Session.SessionEventManager." + id);
        this.session = session;
        this.eventHandler = eventHandler;
        this.highWaterMark = hostOptions.getMaxEventQueueSize();
        // Both warning marks are fractions of highWaterMark, truncated to int: for example, a
        // queue size of 10000 with fractions 0.75 and 0.5 gives 7500 and 5000.
        this.slowConsumerWarningHiWaterMark = (int) (highWaterMark * hostOptions
                .getSlowConsumerWarningHiWaterMark());
        this.slowConsumerWarningLoWaterMark = (int) (highWaterMark * hostOptions
                .getSlowConsumerWarningLoWaterMark());
        this.eventsAvailable = new Semaphore(0);
        this.lock = new ReentrantLock();
        // Push mode: two dispatching queues share one dispatcher and both feed dispatchEvent.
        // Normal events go to eventQueue; priority events, the last event and dropped-data batches
        // go to slowEventQueue.
        if (session != null) {
            if (dispatcher == null) {
                // A private single-thread dispatcher is created only when none is supplied;
                // ownsDispatcher lets start and setDispatchMode control it.
                dispatcher = new ThreadPoolEventDispatcher(1);
                ownsDispatcher = true;
            }
            this.eventQueue = new DispatchingEventQueue(dispatcher,
                new EventConsumer() {
                    public void dispatch(EventBase event) {
                        dispatchEvent(event);
                    }
                }, logger);
            this.slowEventQueue = new DispatchingEventQueue(dispatcher,
                new EventConsumer() {
                    public void dispatch(EventBase event) {
                        dispatchEvent(event);
                    }
                }, logger);
            this.normalEventCallback = new MessageListener() {
                public void dispatch(EventBase event) {
                    enqueueNormalEvent(event);
                }
            };
            this.priorityEventCallback = new MessageListener() {
                public void dispatch(EventBase event) {
                    enqueuePriorityEvent(event);
                }
            };
            this.lastEventCallback = new MessageListener() {
                public void dispatch(EventBase event) {
                    enqueueLastEvent(event);
                }
            };   
        }
        else {
            // Pull mode: one plain queue, and each callback releases a semaphore permit. The
            // last-event callback is the normal one, and slowEventQueue stays null.
            this.eventQueue = new LinkedEventQueue();
            this.slowEventQueue = null;
            this.priorityEventCallback = new MessageListener() {
                public void dispatch(EventBase event) {
                    enqueuePriorityData(event);
                }
            };
            this.normalEventCallback = new MessageListener() {
                public void dispatch(EventBase event) {
                    enqueueNormalData(event);
                }
            };
            this.lastEventCallback = this.normalEventCallback;
        }
        this.dispatcher = dispatcher;

        this.lastEventState = new AtomicInteger(0);
        this.lastEvent = null;

        assert this.session == null || dispatcher != null;
    }

    /**
     * Checks the water marks and starts the local dispatcher if one is owned.
     * @return        false if the water marks are invalid or the dispatcher is not running.
     */
    public boolean start() { 

        // The comparison is strict, so equal marks are rejected: hi 5000 with lo 5000 returns
        // false.
        if (slowConsumerWarningHiWaterMark > slowConsumerWarningLoWaterMark) {
            if (session != null) {
                // Only a dispatcher this object created is started here; a shared dispatcher must
                // already be active, or start fails.
                if (ownsDispatcher && !dispatcher.start()) {
                    logger.log(Level.WARNING,
                            "Failed to start local dispatcher");
                    return false;
                }
                if (dispatcher.isActive() == false) {
                    logger.log(Level.WARNING, "Dispatcher is not running");
                    return false;
                }
            }
            return true;
        }
        else {
            logger.log(Level.WARNING,
                      "Specified slowConsumerWarningHiWaterMark should be "
                      + "sufficiently greater than slowConsumerWarningLoWaterMark");
            return false;
        }
    }

    /**
     * Only the first call takes effect; after stopped is set, later calls and all later enqueues
     * are ignored.
     */
    public void publishLastEvent(EventBase event)
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Publishing last event of eventType = "
                    + event.eventType());
        }
        lock.lock();
        try {
            if (stopped) {
                return;
            }
            this.lastEvent = event;
            // With nothing pending, the last event goes out now; otherwise onEventConsumed
            // delivers it when the count reaches zero.
            if (0 == pendingEventCount) {
                deliverLastEvent();
            }
            stopped = true;
        } finally {
            lock.unlock();
        }
    }

    // PRE-CONDITION: Lock must be held while invoking this.
    private void deliverLastEvent()
    {
        // The last event is counted as pending so that consuming it runs onEventConsumed again,
        // which moves the state from 1 to 2. The semaphore is released only in pull mode, because
        // the dispatching queue schedules itself.
        pendingEventCount++;
        eventQueue.enqueue(lastEvent);
        if (session == null) {
            eventsAvailable.release();
        }
        lastEventState.set(STATE_EVENT_COMPLETE);
    }

    public void setDispatchMode(SessionImpl.StopOption option)
        throws InterruptedException
    {

        // A shared dispatcher belongs to someone else, so its draining is left alone.
        if (!ownsDispatcher) {
            return;
        }

        if (option == SessionImpl.StopOption.ASYNC) {
            dispatcher.drain(TaskExecutor.ExecutionMode.ASYNC);
        }
        else {
            assert session != null;

            // Wait until the last event has been consumed before
            // switching to synchronous dispatch.
            synchronized (lastEventState) {
                // This waits only after publishLastEvent has run. State 2 is set only in push
                // mode, which is why the synchronous branch asserts that a session exists.
                while (stopped
                    && (lastEventState.intValue() != STATE_COMPLETE_WITH_FOLLOW)) {
                    lastEventState.wait();
                }
            }

            dispatcher.drain(TaskExecutor.ExecutionMode.SYNC);
        }
    }

    public EventBase nextEvent(long timeout) throws InterruptedException
    {
        // A timeout of zero or below blocks with no limit; on expiry the result of EventFactory.getTimeoutEvent() is
        // returned, not null.
        if (timeout > 0) {
            if (!eventsAvailable.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                return EventFactory.getTimeoutEvent();
            }
        }
        else {
            eventsAvailable.acquire();
        }
        // A permit was acquired, so an entry is queued; pollEvent also lowers the pending count.
        return pollEvent();
    }

    public EventBase tryNextEvent()
    {
        // Never blocks; returns null when no permit is available.
        if (eventsAvailable.tryAcquire()) {
            return pollEvent();
        }
        return null;
    }

    public void setEventHandler(SchemaDefinitions eventHandler) {
        // The handler is read by markSlowConsumer when building later warning events; the cleared
        // event is built without it.
        this.eventHandler = eventHandler;
    }

    public MessageListener getNormalEventCallback() { return normalEventCallback; }
    public MessageListener getPriorityEventCallback() { return priorityEventCallback; }
    public MessageListener getLastEventCallback() { return lastEventCallback; }

    private void dispatchEvent(EventBase event)
    {
        // deliverToSession catches everything the handler throws, so onEventConsumed runs for
        // every dispatched event and the count stays balanced.
        deliverToSession(event);
        onEventConsumed();
    }

    // Returns 1 when the session has just been marked as slow
    //         0 when the event was counted as pending
    //        -1 when the event was merged into a data loss event
    //        -2 when called on a stopped event manager.
    private int tryEnqueueDataEvent(EventBase event)
    {
        // Tracks whether the finally block still owns the lock, because the overflow branch
        // releases it partway and may take it again.
        boolean lockHeld = true;
        lock.lock();
        try {
            if (stopped) {
                logger.log(Level.INFO,"Dropping event %1$s because Session already stopped",
                          event.eventType());
                return -2;
            }
            // The threshold is one below the mark so that this event, once counted, reaches it:
            // with a mark of 7500 and 7499 pending, the count becomes 7500 and the session is
            // marked slow.
            if (pendingEventCount  >= slowConsumerWarningHiWaterMark - 1) {
                // At the hard limit the event is not counted on its own: it is merged into the
                // tail batch or becomes a new batch, and only a new batch raises the count.
                if (pendingEventCount >= highWaterMark) {
                    assert event instanceof MessageEvent;
                    MessageEvent subEvent = (MessageEvent) event;
                    droppedEventCount++;
                    totalDroppedEvents++;
                    // The lock is released before the queue merges or builds a batch, and is taken
                    // again only if a new entry must be counted.
                    lock.unlock();
                    lockHeld = false;
                    if (logger.isLoggable(java.util.logging.Level.FINER)) {
                        logger.finer(String.format(
                                "Dropping subscription data event %1$d in sequence, " +
                                                "Total events dropped = %2$d",
                                                droppedEventCount,
                                                totalDroppedEvents));
                    }
                    EventQueue toSend = (session != null) 
                                      ? slowEventQueue
                                      : eventQueue;
                    // A result of 1 means a new batch entry was appended and needs a count and, in
                    // pull mode, a permit; 0 means the event was merged into an existing batch.
                    if (1 == toSend.enqueueData(subEvent)) {
                        logger.log(Level.FINER,"Added new data loss event to queue.");
                        lock.lock();
                        lockHeld = true;
                        pendingEventCount++;
                        if (session == null) {
                            eventsAvailable.release();
                        }
                    }
                    // Returning -1 tells the caller the event is already queued, so it must not be
                    // enqueued again.
                    return -1;
                }
                pendingEventCount++;
                if (!slowConsumer) {
                    markSlowConsumer();
                    return 1;
                }
                return 0;
            }
            else {
                pendingEventCount++;
                return 0;
            }
        }
        finally {
            if (lockHeld) {
                lock.unlock();
            }
        }
    }


    /**
     * Same counting as the data path, but it never drops: past highWaterMark the event is still
     * counted and accepted, so -1 is never returned.
     */
    private int tryEnqueueEvent(EventBase event)
    {
        lock.lock();
        try {
            if (stopped) {
                logger.log(Level.INFO,"Dropping event %1$s because Session already stopped",
                          event.eventType());
                return -2;
            }
            if (pendingEventCount  >= slowConsumerWarningHiWaterMark - 1) {
                pendingEventCount++;
                if (!slowConsumer) {
                    markSlowConsumer();
                    return 1;
                }
                return 0;
            }
            else {
                pendingEventCount++;
                return 0;
            }
        }
        finally {
            lock.unlock();
        }
    }

    // ---- PRIORITY INCOMING EVENTS -----

    private void enqueuePriorityData(EventBase event) 
    {
        // In pull mode, priority data goes through the dropping data path and is appended to the
        // back; one permit matches the one count added.
        if (0 <= tryEnqueueDataEvent(event)) {
            eventQueue.enqueue(event);
            eventsAvailable.release();
        }
    }

    // ---- NORMAL PRIORITY INCOMING EVENTS -----

    private void enqueueNormalData(EventBase event) 
    {

        // Normal data uses the non-dropping path, so only a stopped manager (-2) keeps it out.
        if (0 <= tryEnqueueEvent(event)) {
            eventQueue.enqueue(event);
            eventsAvailable.release();
        }
    }
    
    // ---- EVENTS DISPATCHED TO THE SESSION HANDLER -----

    private void enqueueNormalEvent(EventBase event)
    {
        // No permit is needed in push mode; the dispatching queue schedules its own delivery.
        if (0 <= tryEnqueueEvent(event)) {
            eventQueue.enqueue(event);
        }
    }
    
    private void enqueuePriorityEvent(EventBase event)
    {
        if (0 <= tryEnqueueDataEvent(event)) {
            // Priority events in push mode can be merged or dropped and share slowEventQueue with
            // last events and data-loss batches.
            slowEventQueue.enqueue(event);
        }
    }
    
    private void enqueueLastEvent(EventBase event)
    {
        if (0 <= tryEnqueueEvent(event)) {
            slowEventQueue.enqueue(event);
        }
    }
    
    // PRE-CONDITION: lock must be held while invoking this
    private void markSlowConsumer()
    {
        // The warning is queued while the lock is held, so the pending count and the slowConsumer
        // flag change together.
        assert lock.isHeldByCurrentThread();

        slowConsumer = true;
        if (logger.isLoggable(java.util.logging.Level.FINE)) {
            logger.fine("slow consumer num pending events = " + pendingEventCount
                    + " water mark = " + slowConsumerWarningHiWaterMark);
        }
        logger.info("Marking Session as slow.");
        enqueueAdminEvent(AdminEventsUtil.createAdminEvent(eventHandler, slowConsumerWarningName));
    }

    // PRE-CONDITION: lock must be held while invoking this
    private void enqueueAdminEvent(EventBase event)
    {
        // Admin events go to the front of the queue; when the front is already an admin event the
        // messages are merged and the count stays the same.
        assert lock.isHeldByCurrentThread();
        assert !stopped;
        assert event instanceof MessageListEvent;
        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.log(Level.FINER,"Adding admin event " + event.eventType());
        }
        // A result above zero means a new entry, which needs its own count and, in pull mode, its
        // own permit.
        if (eventQueue.enqueueAdmin((MessageListEvent) event) > 0) {
            pendingEventCount++;
            if (session == null) {
                eventsAvailable.release();
            }
        }
    }

    private EventBase pollEvent()
    {
        // Polls before onEventConsumed so the count never drops below the number of entries still
        // queued.
        EventBase result = eventQueue.poll();;
        onEventConsumed();
        return result;
    }

    private void onEventConsumed()
    {
        lock.lock();
        try {
            // Each call must match exactly one earlier increment; an extra call would drive the
            // count negative.
            assert pendingEventCount >= 1;

            pendingEventCount--;
            // Clearing needs a drop to the low mark, not just below the high one: with marks 7500
            // and 5000, a session marked slow stays slow until 5000 or fewer are pending.
            if (slowConsumer
                && pendingEventCount <= slowConsumerWarningLoWaterMark) {
                slowConsumer = false;
                if (logger.isLoggable(java.util.logging.Level.FINE)) {
                    logger.log(Level.FINE,"slow consumer cleared num pending events = %1$d water mark = %2$d",
                               new Object[] { pendingEventCount, slowConsumerWarningLoWaterMark  });
                }
                logger.log(Level.INFO,
                           "Marking Session is no longer slow. "+
                           "Dropped  %1$d events when consumer was slow. " +
                           "Total events dropped = %2$d",
                           new Object[] { droppedEventCount, totalDroppedEvents });
                droppedEventCount = 0;
                // enqueueAdminEvent asserts the manager is not stopped, so after a stop the
                // cleared event is only logged.
                if (stopped) {
                    logger.log(Level.FINE,"Dropping event %1$s because SessionEventManager already stopped.",
                               new Object[] { slowConsumerClearedName.toString() });
                }
                else {
                    enqueueAdminEvent(AdminEventsUtil.createAdminEvent(slowConsumerClearedName));
                }
            }

            // All pending events are processed and we have a LastEvent then deliver LastEvent.
            if (pendingEventCount == 0 && lastEvent != null) {
                if (lastEventState.intValue() == STATE_COMPLETE_NO_FOLLOW) {
                    logger.log(Level.FINE,
                               "Delivered all pending events. Delivering last Event " + lastEvent.eventType());
                    deliverLastEvent();
                }
                else {
                    assert lastEventState.intValue() == STATE_EVENT_COMPLETE;
                    logger.fine("Delivered last Event. Stopping");
                    if (session != null) {
                        lastEventState.set(STATE_COMPLETE_WITH_FOLLOW);
                        synchronized (lastEventState) {
                            lastEventState.notifyAll();
                        }
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    private void deliverToSession(EventBase event)
    {
        try {
            // Catches Throwable, not just Exception, so errors from the handler are logged and do
            // not end dispatch.
            session.processEvent(event);
        }
        catch (Throwable t) {
            logger.log(Level.WARNING,"Exception in event handler", t);
        }
    }

    /**
     * pendingCount matches the number of queued entries. Only the change from 0 to 1 submits the
     * task, so at most one dispatch task per queue is queued or running at a time.
     */
    private static final class DispatchingEventQueue extends LinkedEventQueue {

        public final class DispatchTask implements Callable<Void> {

            @Override
            public Void call() throws Exception {
                dispatchLoop();
                return null;
            }
        }

        private final AtomicInteger         pendingCount;
        private final EventConsumer         consumer;
        private final Callable<Void>        dispatchTask;
        private final ThreadPoolEventDispatcher dispatcher;
        private final Logger                logger;

        public DispatchingEventQueue(
            ThreadPoolEventDispatcher dispatcher,
            EventConsumer       consumer,
            Logger              logger)
        {
            this.logger = logger;
            this.consumer = consumer;
            this.pendingCount = new AtomicInteger(0);
            this.dispatchTask = new DispatchTask();
            this.dispatcher = dispatcher;
        }

        private void scheduleDispatch() {
            // Later increments while a task is already scheduled are picked up by the running
            // loop, which keeps going until the count reaches zero.
            if (1 == pendingCount.incrementAndGet()) {
                dispatcher.submit(dispatchTask);
            }
        }

        @Override
        public void enqueue(EventBase event) {
            super.enqueue(event);
            scheduleDispatch();
        }

        @Override
        public int enqueueAdmin(MessageListEvent event) {
            int retval = super.enqueueAdmin(event);
            // A merge adds no new entry to poll, so scheduling only on 1 keeps pendingCount equal
            // to the number of entries.
            if (retval == 1) {
                scheduleDispatch();
            }
            return retval;
        }

        @Override
        public int enqueueData(MessageEvent event) {
            int retval = super.enqueueData(event);
            if (retval == 1) {
                scheduleDispatch();
            }
            return retval;
        }

        private void dispatchLoop() {
            
            int     batchIndex = 0; 

            // The task is submitted only after pendingCount goes above zero.
            assert 0 < pendingCount.get();
           

            do {
                EventBase event = this.poll();

                // An entry is always queued before its count is raised, so poll finds something
                // here.
                assert event != null;
                try {
                    this.consumer.dispatch(event);
                }
                catch (Exception e) {
                    logger.log(Level.WARNING, "Uncaught exception in dispatch thread", e);
                }
                // Reaching zero ends the task; the next enqueue moves the count back to 1 and
                // submits it again.
                if (0 == pendingCount.decrementAndGet()) {
                    return;
                }
                batchIndex = nextBatchIndex(batchIndex);

            } while (batchIndex < 4);

            // Reschedule to dispatch the remaining events
            dispatcher.submit(dispatchTask);            
        }

        private int nextBatchIndex(int index) {
            // Example: index 3 becomes 4. If the dispatcher queue is empty it goes back to 0 and
            // the loop continues; otherwise 4 ends the batch.
            if (++index >= 4) {
                if (0 == dispatcher.getQueueSize()) {
                    return 0;
                }
            }
            return index;
        }
    }

    /**
     * A plain queue under its own monitor. lastDataEvent is the tail batch that later data may
     * merge into, and lastAdminEvent is the front admin event that later admin messages may merge
     * into.
     */
    private static  class LinkedEventQueue implements EventQueue {

        final Object                        lock = new Object();
        private LinkedList<EventBase>              events;
        private MessageBatch                lastDataEvent;
        private MessageListEvent            lastAdminEvent;

        public LinkedEventQueue() {
            events = new LinkedList<EventBase>();
        }

        public void enqueue(EventBase event)
        {
            synchronized(lock) {
                // Clearing lastDataEvent stops later data from merging into a batch that now sits
                // behind this event.
                lastDataEvent = null;
                events.addLast(event);
            }
        }

        public int enqueueAdmin(MessageListEvent adminEvent) {
            synchronized(lock) {
                // Merging needs the same admin event to still be at the front; once it has been
                // polled, a new admin event is pushed instead.
                if (events.size() > 0
                    && events.getFirst() == lastAdminEvent) {
                    Iterator<Message> iter = adminEvent.iterator();
                    while (iter.hasNext()) {
                        lastAdminEvent.addMessage((EventImpl) iter.next());
                    }
                    return 0;
                }
                lastAdminEvent = adminEvent;
                events.addFirst(adminEvent);
                return 1;
            }
        }

        public int enqueueData(MessageEvent event) 
        {
            MessageBatch lastFragment = null;
            // The merge attempt runs under the lock, and only while the fragment is still queued.
            synchronized(lock) {
                lastFragment = lastDataEvent;
                // A merge is tried only while the fragment is still the tail, and only if
                // addMessages accepts the decoded messages.
                if (lastFragment != null
                    && lastFragment == events.peekLast()
                    && lastFragment.addMessages(event.createDecoder())) {
                    return 0;
                }
            }
            // The new record is built outside the lock, and only the append is done under it; a
            // result of 1 reports a new entry.
            MessageBatch newFragment = event.buildRecord();
            synchronized (lock) {
                lastDataEvent = newFragment;
                events.addLast(newFragment);
            }
            return 1;
        }

        public EventBase poll() {
            synchronized (lock) {
                // Returns null when the queue is empty.
                return events.poll();
            }
        }

        
    }

    /**
     * enqueueAdmin and enqueueData return 1 when they add a new entry and 0 when they merge into
     * an existing one; callers use this to keep their counts matched.
     */
    interface EventQueue {
        void enqueue(EventBase        event);
        int  enqueueAdmin(MessageListEvent  event);
        int  enqueueData(MessageEvent  event);
        EventBase poll();
    }

    interface EventConsumer {
        public void dispatch(EventBase event);
    }
}
