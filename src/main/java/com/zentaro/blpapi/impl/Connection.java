/*
 * Declares the transport a session uses for one server link. start takes a ConnectionListener that
 * is called back with a ConnectionEvent and a status; submitRequest takes a framed protocol
 * message, its payload buffers, a completion handler and a MessageId that cancelRequest later
 * accepts; writeMessage takes a message and payload without a handler. It also exposes the link's
 * server address, local and remote endpoints, client id and statistics, and nests ChannelSettings,
 * a plain holder of buffer, timeout and interval values.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface Connection {
	public void setSecondaryHandler(SessionPlatform.MessageFilter handler);

	public int start(ConnectionListener connectRequest, int connectTimeoutMsecs);

	/**
	 * Callers must handle QueueOverflowException; the same MessageId passed here is what
	 * cancelRequest takes.
	 */
	public void submitRequest(ProtocolMessage mph,
		ByteBuffer[] payload,
		SessionPlatform.ResponseHandler completionHandler,
		AbstractEventSender.MessageId handle,
		boolean isServerMsg,
		boolean isKeepaliveMsg) throws QueueOverflowException;
	public void cancelRequest(AbstractEventSender.MessageId handle) throws IOException;


	public boolean isConnected();

	public void writeMessage(ProtocolMessage mh,
		ByteBuffer[] payload) throws IOException;


	public SessionOptions.ServerAddress getServerAddress();
	public CompositeId.IntId getClientIdSource();
	public InetSocketAddress getLocalAddress();
	public InetSocketAddress getRemoteAddress();

	public int stop();

	public CompositeId getClientId();
	public ConnectionOptions getStatistics();


	public enum ConnectionEvent
	{
		EVENT_CONNECTED(0), EVENT_FAILED(1), EVENT_TERMINATED(2);

		private final int code;

		private ConnectionEvent(int code) {
			this.code = code;
		}
	}

	public interface ConnectionListener
	{
		/**
		 * Called with one of the three ConnectionEvent values together with the session platform's
		 * status object.
		 */
		public abstract void onEvent (ConnectionEvent event,
				SessionPlatform.ConnectionStatus status);
	}

	/**
	 * Several setters are named differently from their getters: setRetryTimeout fills what
	 * getAliveResponseTimeout returns, setKeepAlive what getInactivityInterval returns,
	 * setRetryInterval what getRecvInterval returns and setMaxAttempts what getInactivityRetries
	 * returns. All fields stay at 0 or null until set.
	 */
	class ChannelSettings {
		private SessionOptions.ServerAddress serverAddress;
		private int readBufferSize;
		private int heartbeatTimeout;
		private int writeBufferSize;
		private int connectTimeout;
		private int keepAliveInterval;
		private int negotiatedFlags;
		private int sendInterval;
		private int recvInterval;
		private int inactivityRetries;
		private int port;

		public SessionOptions.ServerAddress getServerAddress() { 
			return serverAddress;
		}

		public void setServerAddress(SessionOptions.ServerAddress serverAddress) {
			this.serverAddress = serverAddress;
		}

		public int getAliveResponseTimeout() {
			return heartbeatTimeout;
		}

		public void setRetryTimeout(int heartbeatTimeout) {
			this.heartbeatTimeout = heartbeatTimeout;
		}

		public int getWriteBufferSize() {
			return writeBufferSize;
		}

		public void setWriteBufferSize(int writeBufferSize) {
			this.writeBufferSize = writeBufferSize;
		}

		public int getReadBufferSize() {
			return readBufferSize;
		}

		public void setReadBufferSize(int readBufferSize) {
			this.readBufferSize = readBufferSize;
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public int getInactivityInterval() {
			return keepAliveInterval;
		}

		public void setKeepAlive(int keepAliveMsecs) {
			this.keepAliveInterval = keepAliveMsecs;
		}

		public int getSendInterval() {
			return sendInterval;
		}

		public void setSendInterval(int sendInterval) {
			this.sendInterval = sendInterval;
		}

		public int getRecvInterval() {
			return recvInterval;
		}

		public void setRetryInterval(int recvInterval) {
			this.recvInterval = recvInterval;
		}

		public int getInactivityRetries() {
			return inactivityRetries;
		}

		public void setMaxAttempts(int inactivityRetries) {
			this.inactivityRetries = inactivityRetries;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getNegotiatedFlags() {
			return negotiatedFlags;
		}

		public void setNegotiatedFlags(int negotiatedFlags) {
			this.negotiatedFlags = negotiatedFlags;
		}
	}
}
