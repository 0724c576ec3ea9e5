/*
 * Exercises per-service job queues in which jobs for the same service run one after another.
 * Cancelling the running job completes it with an error and starts the next job, and a completion
 * that arrives after that must be dropped.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The per-service job queues through which ServiceManager opens and registers services.
 */
public class ServiceJobManagerTest {

    @Test
    public void lateResultOfCancelledJobIsIgnored() {
        ServiceManager.ServiceJobManager jobs =
                new ServiceManager.ServiceJobManager(1, Logger.getLogger("test"));
        final ServiceCallback[] late = new ServiceCallback[1];
        final AtomicInteger calls = new AtomicInteger();
        final AtomicInteger secondStarts = new AtomicInteger();
        ServiceLookupRequest service = new ServiceLookupRequest("//blp/test");
        // Job 1 keeps its callback without completing, so it stays the running job and job 2
        // queues behind it on the same service.
        jobs.submit(1, service, "registerService", new ServiceManager.JobAction() {
            public void execute(ServiceCallback callback) {
                late[0] = callback;
            }
        }, null, new ServiceCallback() {
            public void onComplete(OperationResult result, RequestMessage registered) {
                calls.incrementAndGet();
            }
        });
        jobs.submit(2, service, "openService", new ServiceManager.JobAction() {
            public void execute(ServiceCallback callback) {
                secondStarts.incrementAndGet();
            }
        }, null, null);
        // Completes job 1 with an error and starts job 2; the real answer arrives later.
        jobs.cancelJob(1, service);
        late[0].onComplete(OperationResult.SUCCESS, null);
        // One call only, the cancellation's, and none for the late success.
        assertEquals(1, calls.get());
        // The cancel started job 2 once; the late completion did not start it again.
        assertEquals(1, secondStarts.get());
        // Job 2 is still queued.
        jobs.cancelJob(2, service);
    }
}
