/*
 * Contract for a task runner that accepts Callable tasks, reports whether it is active, starts,
 * and drains queued work in sync or async mode.
 */
package com.zentaro.blpapi.impl;

import java.util.concurrent.Callable;

public interface TaskExecutor {
	public enum ExecutionMode {SYNC, ASYNC}


	public abstract void submit(Callable<Void> observer);

	public abstract boolean isActive();

	public abstract boolean start();

	public abstract void drain(ExecutionMode mode) throws InterruptedException;

	public abstract int getQueueSize();
}
