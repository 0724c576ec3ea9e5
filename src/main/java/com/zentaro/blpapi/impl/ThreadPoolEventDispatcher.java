/*
 * Runs submitted jobs from one shared unbounded queue on a set of threads, moving through the
 * states STOPPED, RUNNING and STOPPING. start spawns threadCount daemon workers; with a count of
 * 0, a caller can run the loop itself through dispatcherThread. drain queues one shutdown job per
 * known thread, so jobs queued before those still run, and each thread exits when it takes its
 * signal. The last thread to leave while stopping clears the thread list and sets STOPPED. State
 * changes happen under the object's monitor, and state is volatile so the loop can read it without
 * locking.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadPoolEventDispatcher implements TaskExecutor {
    interface QueueHook {

    }

    interface DispatcherListener {

    }

    /**
     * Holds a concurrent map of job queues by key along with a hook and a listener; the dispatcher
     * builds one with empty implementations.
     */
    public static final class QueueRegistry {
        private final Map<Object, BlockingQueue<Callable<Void>>> queues = new ConcurrentHashMap<>();
        private final ThreadPoolEventDispatcher.QueueHook queueHook;
        private final ThreadPoolEventDispatcher.DispatcherListener listener;

        private QueueRegistry(ThreadPoolEventDispatcher.QueueHook queueHook, ThreadPoolEventDispatcher.DispatcherListener listener) {
            this.queueHook = queueHook;
            this.listener = listener;
        }
    }

    enum DispatcherState {
        STOPPED,
        STOPPING,
        RUNNING
    }

    private static final Logger logger = LoggerFactory.getLogger("blpapi.EventDispatcherImpl");

    private final int threadCount;

    /**
     * Counts the threads currently inside dispatchLoop, including any caller that entered through
     * dispatcherThread.
     */
    private final AtomicInteger activeThreads;

    private volatile DispatcherState state;

    private final ArrayList<Thread> threads;

    private final BlockingQueue<Callable<Void>> jobQueue;

    private final QueueRegistry queueRegistry;

    /**
     * Thrown by ShutdownJob and caught before the general Exception handler, so it ends the loop
     * without being logged.
     */
    private static class ShutdownSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private final class ShutdownJob implements Callable<Void> {
        public ShutdownJob() {
        }

        public Void call() throws Exception {
            throw new ShutdownSignal();
        }
    }

    private final class WorkerThread extends Thread {
        public void run() {
            dispatchLoop();
        }
    }

    /**
     * Uses a single worker thread.
     */
    public ThreadPoolEventDispatcher() throws IOException {
        this(1);
    }

    public ThreadPoolEventDispatcher(int threadCount) {
        this.threadCount = threadCount;
        activeThreads = new AtomicInteger(0);
        state = DispatcherState.STOPPED;
        threads = new ArrayList<>();
        jobQueue = new LinkedBlockingQueue<Callable<Void>>();
        queueRegistry = new QueueRegistry(new QueueHook(){ }, new DispatcherListener(){ });
    }

    public boolean start() {
        synchronized (this) {
            // Calling start while running is a no-op, and it returns false while stopping, since
            // the old threads haven't all exited yet.
            if (state == DispatcherState.RUNNING) {
                return true;
            }
            else if (state == DispatcherState.STOPPING) {
                return false;
            }
            else // STOPPED
            {
                state = DispatcherState.RUNNING;

                for (int i = 0; i < threadCount; ++i) {
                    Thread t = new WorkerThread();
                    t.setDaemon(true);
                    threads.add(t);
                    // The count is raised before the thread starts, so an early exit can't bring
                    // it to zero while other workers are still being started.
                    activeThreads.incrementAndGet();
                    t.start();
                }
            }
        }
        return true;
    }

    public synchronized boolean isActive() {
        return state == DispatcherState.RUNNING;
    }

    public void drain(ExecutionMode mode) throws InterruptedException {
        ArrayList<Thread> threadsSnapshot;
        synchronized (this) {
            if (state == DispatcherState.STOPPED) {
                // It's not running
                return;
            } else {
                threadsSnapshot = new ArrayList<>(threads);
                if (state != DispatcherState.STOPPING) {
                    // Each thread consumes exactly one shutdown job, because the loop breaks after
                    // it. Jobs submitted after this point sit behind the shutdown jobs.
                    int jobCount = threadsSnapshot.size();
                    for (int i = 0; i < jobCount;++i ) {
                        jobQueue.put(new ShutdownJob());
                    }
                    state = DispatcherState.STOPPING;
                }
            }
        }
        // The snapshot avoids holding the lock while joining. The current thread is skipped so a
        // drain called from a worker doesn't wait on itself.
        if (mode == ExecutionMode.SYNC && state != DispatcherState.STOPPED) {
            for (Thread t : threadsSnapshot) {
                if (t != Thread.currentThread()) {
                    t.join();
                }
            }
        }
    }

    public void dispatcherThread() {
        // Only meaningful when there are no worker threads. start() must have set RUNNING first,
        // because in STOPPED the loop ends immediately.
        if (threadCount > 0) {
            return;
        }
        synchronized (this) {
            if (state == DispatcherState.STOPPING) {
                return;
            }
            threads.add(Thread.currentThread());
        }
        activeThreads.incrementAndGet();
        dispatchLoop();
    }

    public int numActiveThreads() {
        return activeThreads.get();
    }

    public void submit(Callable<Void> job) {
        // Retries after an interruption; the interrupt is logged and not restored. The unbounded
        // queue means put doesn't wait for space.
        boolean done = false;
        while (!done) {
            try {
                jobQueue.put(job);
                done = true;
            }
            catch (InterruptedException e) {
                logger.log(Level.WARNING, "Interrupted while adding job to dispatcher", e);
            }
        }
    }

    public int getQueueSize() {
        return jobQueue.size();
    }

    private void dispatchLoop() {
        while (state != DispatcherState.STOPPED) {
            try {
                // take blocks until a job arrives, so the state is only rechecked between jobs.
                Callable<Void> job = jobQueue.take();
                job.call();
            }
            catch (ShutdownSignal e) {
                break;
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Uncaught exception in dispatch thread", e);
            }
        }
        // The decrement happens outside the lock, and only the thread that brings the count to
        // zero during STOPPING finishes the stop.
        int activeCount = activeThreads.decrementAndGet();
        synchronized (this) {
            if (state == DispatcherState.STOPPING && activeCount == 0) {
                threads.clear();
                state = DispatcherState.STOPPED;
            }
        }
    }

}
