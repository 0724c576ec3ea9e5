package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection to one server. Requests go through submitRequest with a completion handler and a
 * result handle, while writeMessage sends a header and payload without either.
 */
public interface Channel {
	public void setSecondaryHandler(ChannelCallbacks.OutOfBandCallback handler);

	public int start(ConnectionRequests.Request2 connectRequest, int connectTimeoutMsecs);

	/**
	 * QueueOverflowException is checked, so every caller must decide what happens to the request
	 * when it is thrown.
	 */
	public void submitRequest(ProtocolMessage mph,
		ByteBuffer[] payload,
		ChannelCallbacks.RequestCallback completionHandler,
		Result.ResultHandle handle,
		boolean isServerMsg,
		boolean isKeepaliveMsg) throws QueueOverflowException;
	public void cancelRequest(Result.ResultHandle handle) throws IOException;


	public boolean isConnected();

	public void writeMessage(ProtocolMessage mh,
		ByteBuffer[] payload) throws IOException;


	public SessionOptions.ServerAddress getServerAddress();
	public ConnectionHandle.ChannelIndex getClientIdSource();
	public InetSocketAddress getLocalAddress();
	public InetSocketAddress getRemoteAddress();

	public int stop3();

	public ConnectionHandle getClientId();
	public ChannelStatistics getStatistics();


	/**
	 * Plain holder with no validation; each int field stays 0 until its setter is called.
	 */
	class ChannelSettings {
		private SessionOptions.ServerAddress serverAddress;
		private int readBufferSize;
		private int heartbeatTimeout;
		private int writeBufferSize;
		private int connectTimeout;
		private int keepAliveInterval;
		private int negotiatedFlags;

		public SessionOptions.ServerAddress getServerAddress() { 
			return serverAddress;
		}

		public void setServerAddress(SessionOptions.ServerAddress serverAddress) {
			this.serverAddress = serverAddress;
		}

		public int getHeartbeatTimeout() {
			return heartbeatTimeout;
		}

		public void setHeartbeatTimeout(int heartbeatTimeout) {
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

		public int getKeepAliveInterval() {
			return keepAliveInterval;
		}

		/**
		 * Stores the value as passed; no unit conversion happens here.
		 */
		public void setKeepAliveInterval(int keepAliveMsecs) {
			this.keepAliveInterval = keepAliveMsecs;
		}

		public int getNegotiatedFlags() {
			return negotiatedFlags;
		}

		public void setNegotiatedFlags(int negotiatedFlags) {
			this.negotiatedFlags = negotiatedFlags;
		}
	}
}
