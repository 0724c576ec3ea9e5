/*
 * Runs one daemon event thread that multiplexes NIO channel readiness and timed callbacks. Other
 * threads change channel interest by posting TimerCommand entries to a concurrent queue and waking
 * the selector; the event thread applies those commands itself. Each loop pass drains commands,
 * fires expired timers, then blocks in select no longer than the next timer, and passes ready keys
 * to their handlers. TimerClock uses the same timer queue to give a cheap, coarse current time.
 * enable starts the thread, and shutdown stops and joins it and closes the selector.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimerEventManager implements EventDispatcher {

    /**
     * Actual implementation of a clock for timers in use by {@link TimerEventManager}
     */
    public static class TimerClock implements Clock {

        /**
         * Readings lag real time by up to this interval, plus however late the event thread runs
         * the tick.
         */
        private final int tickIntervalMillis = 200;
        private AtomicLong lastTickMillis;
        private EventDispatcher eventManager;
        private Callable<Void> tickTask;

        /**
         * The first tick is scheduled here but fires only once the event thread is running, so
         * until then currentTimeMillis returns the construction time.
         */
        TimerClock(EventDispatcher eventManager) {
            lastTickMillis = new AtomicLong(System.currentTimeMillis());
            this.eventManager = eventManager;

            tickTask = new Callable<Void>() {
                // Runs on the event thread when the timer expires.
                public Void call() {
                    tick();
                    return null;
                }
            };

            // Schedules initial tick
            eventManager.schedule(System.currentTimeMillis() + tickIntervalMillis, tickTask);
        }

        // Records the tick time and schedules the next tick
        private void tick() {
            lastTickMillis.set(System.currentTimeMillis());
            // Each tick schedules the next, so the clock advances only while the event loop runs;
            // if the loop stops, the reading freezes.
            eventManager.schedule(System.currentTimeMillis() + tickIntervalMillis, tickTask);
        }

        /**
         * Returns an estimate of current time in millis, accurate to the
         * tick interval of the clock.
         */
        public long currentTimeMillis() {
            return lastTickMillis.get();
        }

    }

    /**
     * A request from another thread for the event thread to change a channel's interest;
     * completeCommand writes completed under the command's monitor.
     */
    private class TimerCommand {
        public int commandType;
        public ChannelRegistration registration;
        public int operations;
        public int completed;

        public TimerCommand(int commandType, ChannelRegistration reg, int operations) {
            assert (commandType == TimerEventManager.ENABLE_INTEREST
                    || commandType == TimerEventManager.DISABLE_INTEREST
                    || commandType == TimerEventManager.ENABLED_INTEREST_TEST);
            this.commandType = commandType;
            registration = reg;
            this.operations = operations;
            completed = 0;
        }

        /**
         * Deregistration command; it carries no operations.
         */
        public TimerCommand(ChannelRegistration reg) {
            commandType = TimerEventManager.DEREGISTER_CHANNEL;
            registration = reg;
            operations = 0;
            completed = 0;
        }
    }

    /**
     * Command type codes that drainCommands switches on.
     */
    private final static int DEREGISTER_CHANNEL = 6;
    private final static int DISABLE_INTEREST = 5;
    private final static int ENABLE_INTEREST = 8;
    private final static int ENABLED_INTEREST_TEST = 10;

    /**
     * 1 while the event thread is started, 0 before enable and after shutdown; it is read and
     * written under this.
     */
    private int enabledState = 0;
    private Thread eventThread;

    private TimeQueue timerQueue;
    private ConcurrentLinkedQueue<TimerCommand> commandQueue;

    private Selector selector;
    private TimerClock clock;

    /**
     * Set by shutdown and checked by runLoop before and after each select, so the loop exits after
     * the wakeup.
     */
    private boolean stopping;

    private static final Logger LOG = LoggerFactory
            .getLogger("blpapi.infr.TimerEventManager");

    public TimerEventManager() throws IOException {
        eventThread = null;
        timerQueue = new TimeQueue();
        commandQueue = new ConcurrentLinkedQueue<TimerCommand>();
        selector = Selector.open();
        stopping = false;
        clock = new TimerClock(this);
    }

    public void enable() {
        Runnable r;

        // Already running in event thread.
        if (this.eventThread == Thread.currentThread()) {
            return;
        }

        synchronized (this) {
            // A second enable while the thread is running does nothing.
            if (1 == this.enabledState) {
                return;
            }

            r = new Runnable() {
                public void run() {
                    TimerEventManager.this.runLoop();
                }
            };

            // shutdown closes the selector, so a restart needs a new one; a failure to open it is
            // ignored here.
            if (this.selector == null || !this.selector.isOpen()) {
                try {
                    this.selector = Selector.open();
                } catch (IOException e) {
                }
            }

            this.stopping = false;
            this.eventThread = new Thread(r);
            // A daemon thread, so this thread alone does not keep the JVM alive.
            this.eventThread.setDaemon(true);
            this.eventThread.start();
            this.enabledState = 1;
        }
    }

    /**
     * Returns 0 once stopped, including when already stopped. Returns 1 without changing anything
     * when called from the event thread, which cannot join itself. The join happens outside the
     * lock so event-thread code reaching shutdown can still take it.
     */
    public int shutdown()  {
        boolean interrupted = false;

        synchronized (this) {
            if (this.enabledState == 0) {
                return 0;
            }

            if (this.eventThread == Thread.currentThread()) {
                return 1;
            }

            this.enabledState = 0;
            this.stopping = true;
            // Wakes a blocking select so the loop sees stopping promptly rather than at its next
            // timer or channel event.
            this.selector.wakeup();
        }

        try {
            for (;;) {
                try {
                    this.eventThread.join();
                } catch (InterruptedException e) {
                    // keep waiting; the interrupt is restored once the thread has exited
                    interrupted = true;
                    continue;
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        } finally {
            try {
                // The selector is closed only after the join returns, so the event thread has
                // stopped selecting on it.
                selector.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error closing selector", e);
            }
        }
    }

    public Object register(SelectableChannel channel, ReadyListener handler) {
        return new ChannelRegistration(channel, handler);
    }

    /**
     * From the event thread the change is applied at once. From any other thread, including before
     * enable while eventThread is null, it is queued, and the wakeup makes the loop drain it
     * before selecting again.
     */
    public void addInterest(Object registration, int ops) {
        if (this.eventThread == Thread.currentThread()) {
            registerInterest(
                    (ChannelRegistration) registration, ops);

        } else {
            TimerCommand cmd =
                new TimerCommand(ENABLE_INTEREST, (ChannelRegistration) registration, ops);

                commandQueue.add(cmd);
                this.selector.wakeup();
        }
    }

    public void removeInterest(Object registration, int ops) {

        if (this.eventThread == Thread.currentThread()) {
            unregisterInterest((ChannelRegistration) registration, ops);
        } else {
            TimerCommand cmd =
                new TimerCommand(DISABLE_INTEREST, (ChannelRegistration) registration, ops);

                commandQueue.add(cmd);
                this.selector.wakeup();
        }
    }

    public void deregister(Object registration) {

        // Same routing as addInterest; the key is detached and its interest cleared rather than
        // cancelled.
        if (this.eventThread == Thread.currentThread()) {
            clearInterest((ChannelRegistration) registration);
        } else {
            TimerCommand cmd = new TimerCommand((ChannelRegistration) registration);

                commandQueue.add(cmd);
                this.selector.wakeup();
        }
    }

    public Object schedule(long time, Callable<Void> callback) {
        TimeQueue.InsertResult result = timerQueue.schedule(time, callback);
        // Only a timer earlier than every pending one needs a wakeup, because a blocking select
        // already times out at the old earliest time.
        if (result.wasEarliest) {
            this.selector.wakeup();
        }


        // cancelTimer expects this handle.
        return result.handle;
    }

    public void cancelTimer(Object handle) {
        timerQueue.cancel((TimeQueue.TimeQueueHandle) handle);
    }

    private void runLoop() {
        int rc;
        long selectMillis;
        long blockTill;

        while (!this.stopping) {
            drainCommands();

            processExpiredTimers();

            rc = 0;
            selectMillis = System.currentTimeMillis();

            try {
                // With no timers pending, select blocks until a channel is ready or wakeup is
                // called.
                if (!timerQueue.isEmpty()) {
                    // block no longer than until the next timer is due
                    blockTill = timerQueue.getNextTime() - selectMillis;
                    // When the next timer is already due, select is skipped and rc stays 0, so the
                    // next pass fires the timer without blocking; select with 0 would block
                    // indefinitely.
                    if (blockTill > 0) {
                        rc = this.selector.select(blockTill);
                    }
                } else {
                    rc = this.selector.select();
                }

            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error in selection",  e);
            }

            // Checked again after waking, so a shutdown wakeup does not dispatch keys.
            if (this.stopping) {
                break;
            }
            if (rc > 0) {
                processSelectedKeys();
            }
        }

        LOG.fine("Eventmanager thread exiting");
    }

    private void processSelectedKeys() {
        ChannelRegistration channelRegistration;
        SelectionKey k;

        Set<SelectionKey> selectedKeys = selector.selectedKeys();
        for (Iterator<SelectionKey> it = selectedKeys.iterator(); it.hasNext(); ) {
            k = it.next();

            // The selector does not clear the selected set itself; removing each key here stops it
            // from being handled again on a later pass.
            it.remove();

            if (!k.isValid()) {
                continue;
            }
            try {
                // A null attachment marks a channel that clearInterest deregistered, so its
                // readiness is dropped.
                if ((channelRegistration = (ChannelRegistration) k.attachment()) == null) {
                    continue;
                }

                channelRegistration.handler.accept(k.readyOps());
            }
            catch(CancelledKeyException cke) {
                // silently ignore cancelled keys
            }
            catch (Throwable t) {
                // Handler failures are logged so that one failing handler does not end the event
                // thread.
                LOG.log(Level.WARNING, "Caught an Exception in TimerEventManager", t);
            }
        }
    }

    private void processExpiredTimers() {
        TimeQueue.TimeQueueHandle handle = null;
        TimeQueue.TimeQueueIterator iter = null;

        // Runs each timer that extractUpTo returns for the current time; a callback's exception is
        // logged at FINER and the remaining callbacks still run.
        iter = timerQueue.extractUpTo(System.currentTimeMillis());

        while (iter.hasNext()) {
            handle = iter.next2();
            try {
                ((Callable<Void>) handle.getPayload()).call();
            } catch (Exception e) {
                LOG.log(Level.FINER, "Exception caught in processExpiredTimers ", e);
            }
        }
    }

    private void drainCommands() {
        TimerCommand cmd = null;

        for (;;) {
            // Runs until the queue is empty at that moment; a command added afterwards is picked
            // up because of its own wakeup.
            if ((cmd = (TimerCommand) commandQueue.poll()) == null) {
                break;
            }

            switch (cmd.commandType) {
            case ENABLE_INTEREST:
                registerInterest(cmd.registration, cmd.operations);
                break;

            case DISABLE_INTEREST:
                unregisterInterest(cmd.registration, cmd.operations);
                break;

            case DEREGISTER_CHANNEL:
                clearInterest(cmd.registration);
                break;

            case ENABLED_INTEREST_TEST:
                completeCommand(cmd);
            }

        }
    }

    private void registerInterest(ChannelRegistration registration, int ops) {
        SelectionKey key;
        SelectableChannel channel;

        try {
            channel = registration.channel;
            key = channel.keyFor(this.selector);
            // A channel's first interest registers it with the selector, and later calls OR the
            // bits in, so READ then WRITE leaves both set.
            if (key == null) {
                key = channel.register(this.selector, ops);
            } else {
                int oldOps = key.interestOps();
                key.interestOps(oldOps | ops);
            }
            // Attaching the registration is how processSelectedKeys finds the handler.
            key.attach(registration);
        } catch (ClosedChannelException e) {
            // channel already closed; nothing to register
        } catch (CancelledKeyException cke) {
            // channel already closed; key cancelled
        }
    }

    private void unregisterInterest(ChannelRegistration registration, int ops) {
        SelectionKey key;
        key = registration.channel.keyFor(this.selector);
        if (key != null) {
            try {
                int oldOps = key.interestOps();
                // Clears only the given bits: an interest of READ|WRITE minus WRITE leaves READ.
                key.interestOps(oldOps & (~ops));
            }
            catch (CancelledKeyException cke) {
                // key already cancelled
            }
        }
    }

    private void clearInterest(ChannelRegistration registration) {
        SelectionKey key;

        key = registration.channel.keyFor(this.selector);
        if (key != null) {
            try {
                key.attach(null);
                // The key stays registered with zero interest; a later addInterest reuses it and
                // reattaches the registration.
                key.interestOps(0);
            }
            catch (CancelledKeyException cke) {
                // key already cancelled
            }
        }
    }

    private void completeCommand(TimerCommand cmd) {
        SelectionKey key;

        synchronized (cmd) {
            key = cmd.registration.channel.keyFor(this.selector);
            if (key == null) {
                // completed becomes 1 only when the interest set equals operations exactly; with
                // no key it becomes 0, and a different set leaves it unchanged. notify then wakes
                // one thread waiting on the command.
                cmd.completed = 0;
            } else if (key.interestOps() == cmd.operations) {
                cmd.completed = 1;
            }
            cmd.notify();
        }
    }



	@Override
	public long getCurrentTime() {
		// Coarse time from TimerClock rather than System.currentTimeMillis.
		return clock.currentTimeMillis();
	}
}
