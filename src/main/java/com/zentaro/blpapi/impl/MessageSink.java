/*
 * Receives operation results, either alone or with an esbIndex, publish time, noWait flag and
 * result code.
 */
package com.zentaro.blpapi.impl;

public interface MessageSink {
	public void handleMessage(OperationResult result);
	public void handleMessageDetails(int esbIndex, OperationResult result, long publishTime, boolean noWait, Integer resultCode);
}
