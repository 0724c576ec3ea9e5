package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.Channel.ReadCallback;
import com.zentaro.blpapi.impl.Channel.ReadCallback.ReadInfo;
import com.zentaro.blpapi.impl.Channel.ReadResult;
import com.zentaro.blpapi.impl.Channel.WriteResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles reading, writing and keep alive processing
 * for the channel of a session.
 */
public abstract class Value implements Sized {
    /**
     * Two keep-alive schemes exist: the interval scheme driven by keepAliveMode with send and
     * receive timers, and the option scheme with inactivity and response timers. usesOptions
     * selects which one is used.
     */
    private Channel channel;
    private final EventDispatcher scheduler;

    /**
     * Defines the possible keep alive behaviors.
     */
    public static enum KeepAliveMode {
        /** No keep alive messages. */
        KEEPALIVE_NONE,
        /** Send a keep alive message on the interval. */
        KEEPALIVE_SEND,
        /** Receive a keep alive message on the interval. */
        KEEPALIVE_RECV,
        /** Send/receive a keep alive message on the interval. */
        KEEPALIVE_SENDRECV
    }

    /** Defines the API session options used under the hood.
     */
    public static class ApiSessionOptions {

        public ApiSessionOptions() {

        }

        /**
         * Maximum time the channel can be inactive.
         */
        public int inactivityTimeoutMillis  = 15000;
        /**
         * Maximum time to wait for KeepAlive response to KeepAlive request before resending the request.
         */
        public int responseTimeoutMillis    = 5000;

        /**
         * Maximum number of consecutive KeepAliveRequests without matching KeepAliveResponse before the
         * connection is declared dead.
         */
        public int maxMissedResponses       = 1;
    }

    /**
     * Guards responseTimer, inactivityTimer, requestId and missedResponses. sendTimer and
     * recvTimer are guarded by this object's monitor instead.
     */
    private final Object lock = new Object();

    /**
     * The I/O paths set these flags and the timer tasks clear them, so each tick checks whether
     * anything happened since the previous tick.
     */
    private volatile boolean readActivity = false;
    private volatile boolean writeActivity = false;

    private final KeepAliveMode keepAliveMode;
    private final int recvIntervalSeconds;
    private final int sendIntervalSeconds;

    /**
     * Null means not scheduled. onSendTimer and onRecvTimer reschedule only while their field is
     * non-null, so nulling the field ends the chain.
     */
    private Object sendTimer;
    private Object recvTimer;

    private Object inactivityTimer;
    private Object responseTimer;
    private long requestId;
    private int missedResponses;
    private ApiSessionOptions options;

    boolean usesOptions;
    private ConnectionOptions listener;

    /**
     * This is only updated when a scheduler exists, and it stays 0 until the first successful
     * read.
     */
    private long lastReadMillis;

    private final Callable<Void> sendTask = new Callable<Void>() {
        @Override
        public Void call() {
            onSendTimer();
            return null;
        }
    };
    private final Callable<Void> recvTask = new Callable<Void>() {
        @Override
        public Void call() {
            onRecvTimer();
            return null;
        }
    };
    private final Callable<Void> inactivityTask = new Callable<Void>() {
        @Override
        public Void call() {
            onInactivityTimer();
            return null;
        }
    };

    private final Callable<Void> responseTask = new Callable<Void>() {
        @Override
        public Void call() {
            onResponseTimeout();
            return null;
        }
    };

    /**
     * Up to eight padding bytes; the message's element count picks how many are appended.
     */
    private static byte[] PADDING = {0, 0, 0, 0, 0, 0, 0, 0};
    private static Logger LOGGER = LoggerFactory.getLogger("blpapi.infr.ApiSession");

    /**
     * Constructs a <code>Value</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public Value(Channel channel, ConnectionOptions listener) {
        // With no scheduler and KEEPALIVE_NONE, scheduleTimers does nothing for this instance.
        this.channel = channel;
        this.scheduler = null;
        this.keepAliveMode = KeepAliveMode.KEEPALIVE_NONE;
        this.recvIntervalSeconds = 0;
        this.sendIntervalSeconds = 0;
        this.listener = listener;
        this.usesOptions = false;
    }

    /**
     * Constructs a <code>Value</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param scheduler the scheduler to use for event processing
     * @param keepAliveMode the keep alive mode (send, receive, both, or none)
     * @param sendInterval the send interval
     * @param receiveInterval the receive interval
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public Value(Channel channel, EventDispatcher scheduler, KeepAliveMode keepAliveMode,
        int sendInterval, int receiveInterval, ConnectionOptions listener) {

        this.channel = channel;
        this.scheduler = scheduler;
        this.keepAliveMode = keepAliveMode;
        this.recvIntervalSeconds = receiveInterval;
        this.sendIntervalSeconds = sendInterval;
        this.listener = listener;
        this.usesOptions = false;
    }

    /**
     * Constructs a <code>Value</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param scheduler the scheduler to use for event processing
     * @param options the options to control keep alive behavior
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public Value(Channel channel, EventDispatcher scheduler, ApiSessionOptions options, ConnectionOptions listener) {
        // The interval fields are zeroed here, because usesOptions routes all keep-alive work to
        // the inactivity and response timers.
        this.channel = channel;
        this.scheduler = scheduler;
        this.keepAliveMode = KeepAliveMode.KEEPALIVE_NONE;
        this.recvIntervalSeconds = 0;
        this.sendIntervalSeconds = 0;
        this.options = options;
        this.listener = listener;
        this.usesOptions = true;
        this.missedResponses = 0;
        this.requestId = 0;
    }

    /**
     * Returns the channel associated with this session.
     * @return the channel
     */
    public Channel getChannel() { return channel; }

    /**
     * Starts this session
     * @return 0 if this succeeds or -1 if the read could not be started.
     */
    public int start() {
        // Timers are scheduled before the first read starts. If the read cannot start, -1 is
        // returned while the timers stay scheduled until size() cancels them.
        scheduleTimers();

        // Eight bytes is the fixed header that handleRead parses: version, flags, encoding type
        // and length.
        if (this.channel.read(8, new ReadCallback() {

            @Override
            public void onRead(ReadResult status, ReadInfo info,
                    ByteBuffer buffer) {
                handleRead(status, info, buffer);
            }
        }) != ReadResult.SUCCESS) {
            return -1;
        }

        return 0;
    }

    /**
     * Cancels all timers of this session and closes the channel.
     * @return 0
     */
    @Override
    public int size() {
        // The reschedule checks in onSendTimer and onRecvTimer use the same monitor, so once a
        // field is nulled here a tick already running cannot re-arm it.
        synchronized (this) {
            if(recvTimer != null) {
                scheduler.cancelTimer(recvTimer);
                recvTimer = null;
            }

            if(sendTimer != null) {
                scheduler.cancelTimer(sendTimer);
                sendTimer = null;
            }
        }

        synchronized (lock) {
            if (responseTimer != null) {
                scheduler.cancelTimer(responseTimer);
                responseTimer = null;
            }
            if (inactivityTimer != null) {
                scheduler.cancelTimer(inactivityTimer);
                inactivityTimer = null;
            }
        }

        // The channel is closed only after all four timers have been cancelled.
        getChannel().close();
        return 0;
    }

    /**
     * Write the contents of  specified <code>protocolMessage</code> with the
     * specified <code>buffer</code> to the channel.
     *
     * @param protocolMessage the protocol message to be sent
     * @param buffer the contents of the message to be sent
     * @param timeoutMilliseconds the maximum number of milliseconds to wait
     * @throws IOException if the write operation fails or times out
     */
    public void write(ProtocolMessage protocolMessage, ByteBuffer[] buffer, int timeoutMilliseconds) throws IOException {
        ByteBuffer[] buffers = buildBuffers(protocolMessage, buffer);

        WriteResult writeResult = channel.writeWithTimeout(buffers, null, timeoutMilliseconds);

        // This is set even when the write failed, so the send timer skips its next keep-alive
        // either way.
        writeActivity = true;

        if (writeResult != WriteResult.SUCCESS) {
            logWriteFailure(protocolMessage, writeResult);
            throw new IOException("Write failed, status = " + writeResult);
        }

        // Outgoing traffic is logged only after a successful write; failures were already logged
        // as warnings above.
        if (LOGGER.isLoggable(Level.FINEST)) {
            logOutgoing(protocolMessage, buffer);
        }
    }

    private ByteBuffer [] toBuffers(Header header) {

        ChunkedByteOutput stream = new ChunkedByteOutput();
        try {
            header.writeTo(stream);
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "IOException in streaming out object", ex);
            // The stream is in memory, so no IOException is expected. With assertions off,
            // whatever buffers were produced are still returned.
            assert false;
        }
        return stream.toBuffers();
    }

    /**
     * Builds the buffers for the specified <code>protocolMessage</code>
     * followed by the specified <code>buffer</code> and padding.
     *
     * @param protocolMessage the protocol message to be sent
     * @param buffer the contents of the message to be sent
     * @return array of buffers containing the message to be sent
     * @throws IOException never thrown by this method itself
     */
    private ByteBuffer[] buildBuffers(ProtocolMessage protocolMessage,
            ByteBuffer[] buffer) throws IOException {
        ChunkedByteOutput stream = new ChunkedByteOutput();
        try {
            protocolMessage.writeTo(stream);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "IOException in streaming out prolog", ex);
            assert false;
        }

        ByteBuffer[] prologBuffers = stream.toBuffers();

        // Ensure 8 byte alignment for the payload
        int size = prologBuffers.length + ((buffer!=null)?buffer.length:0) +
                   (protocolMessage.getElementCount() != 0 ? 1 : 0);

        // The array holds the prolog buffers, then the payload buffers, plus one padding buffer
        // when the element count is non-zero. For example, 2 prolog buffers, 3 payload buffers and
        // a count of 4 give 6 buffers, the last holding 4 zero bytes.
        ByteBuffer[] buffers = new ByteBuffer[size];

        int destPos = 0;

        System.arraycopy(prologBuffers, 0, buffers, destPos, prologBuffers.length );
        destPos += prologBuffers.length;

        if (buffer != null) {
            System.arraycopy(buffer, 0, buffers, destPos, buffer.length );
        }

        if ( protocolMessage.getElementCount() > 0 ) {
            // ByteBuffer.wrap throws IndexOutOfBoundsException if the count exceeds PADDING's 8
            // bytes.
            buffers[size - 1] = ByteBuffer.wrap(PADDING, 0, protocolMessage.getElementCount());
        }

        return buffers;

    }

    /**
     * Called when the read operation is complete.
     *
     * @param readResult indicates the success/failure of the read operation
     * @param protocolMessage contains the protocol message encoded in the buffer
     * @param buffer the raw buffer of data
     */
    protected abstract void onMessage(ReadResult readResult, ProtocolMessage protocolMessage, ByteBuffer buffer);

    /**
     * On return, bytesTotal is the packet length once a whole packet was handled or skipped, and 0
     * otherwise. bytesRead is 8, unless the header announced a packet longer than what is
     * buffered, in which case it becomes that length.
     */
    private void handleRead(ReadResult readResult, ReadInfo readInfo, ByteBuffer buffer) {
        if (readResult != ReadResult.SUCCESS) {
            // Failed reads are passed on with null message and buffer, and are not counted as
            // activity.
            onMessage(readResult, null, null);
            return;
        }

        // Every successful read counts as activity, keep-alive packets included.
        readActivity = true;

        if (scheduler != null) {
            lastReadMillis = scheduler.getCurrentTime();
        }

        readInfo.bytesTotal = 0;
        readInfo.bytesRead = 8;

        // The length counts from the header start. A length of 24 needs 24 bytes remaining from
        // this position before the packet is handled.
        if (buffer.remaining() >= 8) {
            int position = buffer.position();
            byte version = buffer.get();
            /* byte flags = */ buffer.get();
            /* short encodingType = */ buffer.getShort();
            int length = buffer.getInt();
            // Rewinds the position so processPacket parses from the start of the header.
            buffer.position(position);

            if (buffer.remaining() >= length) {
                if (version != 1) {
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Ignore non-V1 packet");
                        sb.append(HexUtil.NEWLINE);
                        HexUtil.appendHex(sb, buffer.array(), 0, length);
                        LOGGER.finest(sb.toString());
                    }
                    // A packet that is not version 1 is skipped by reporting its whole length, and
                    // it never reaches onMessage.
                    readInfo.bytesTotal = length;
                    return;
                }

                processPacket(readResult, readInfo, buffer);
            } else {
                // Asks for the full packet length before trying again.
                readInfo.bytesRead = length;
            }
        }
    }

    private void processPacket(ReadResult readResult, ReadInfo readInfo, ByteBuffer buffer) {
        BerInput beris = new BerInput(buffer);
        ProtocolMessage message = new ProtocolMessage();
        try {
            // If reading fails, the partly read message is still dispatched below.
            message.read(beris);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot stream in data", ex);
        }

        if (LOGGER.isLoggable(Level.FINEST)) {
            // The offset steps back over the prolog just read. A position of 32 with 4 prolog
            // words gives offset 16.
            logIncoming(message, buffer.array(),
                    buffer.position() - (message.getWordLength() * 4),
                    (int) (message.getByteLength()));
        }

        // The two keep-alive types are consumed here and never reach onMessage.
        switch (message.getHeaderFlags()) {
        case 1280:
            // Subclasses can override shouldSendKeepAlive to return false; they then ignore peer
            // requests, and the send timer also stops writing keep-alives.
            if (shouldSendKeepAlive()) {
                // server keep alive request
                sendKeepAliveResponse(message);
            }
            break;
        case 1281:
            // client keep alive responses
            handleKeepAliveResponse(message);
            break;
        default:
            onMessage(readResult, message, buffer);
            break;
        }

        // This reports the decoded message's length rather than the header's length field.
        readInfo.bytesTotal = (int)message.getByteLength();
        readInfo.bytesRead = 8;
    }

    public boolean shouldSendKeepAlive() {
        return true;
    }

    private void onDeadPeer() {

        LOGGER.log(Level.WARNING,"Dead peer detected. Closing connection from peer: %1$s",
            getChannel().getRemoteAddress().toString());
        onMessage(ReadResult.DEADPEER, null, null);
    }

    private void handleKeepAliveResponse(ProtocolMessage message) {
        LOGGER.log(Level.FINER, "Received Alive response from %1$s", channel.getRemoteAddress());
        KeepAliveResponse keepAliveResponse = null;
        // option 22 carries the keep alive response
        BinaryElement binaryElem = message.findByType(22);
        try {
            if (binaryElem != null) {
                keepAliveResponse = new KeepAliveResponse(binaryElem);
            }
        }
        catch (IOException ioe) {
            LOGGER.log(Level.FINE, "Can not stream in KeepAlive Response option  %1$s .. Ignoring", ioe);
            keepAliveResponse =  null;
        }

        if (keepAliveResponse != null) {
            // The response echoes the nanoTime stamped by sendKeepAliveRequest. For example, a
            // stamp of 1,000,000 ns received at 3,500,000 ns logs 2.500 ms.
            LOGGER.log(Level.FINER, "KeepAlive Request RTT = %1$.3f ms", (System.nanoTime()
                            - keepAliveResponse.getValue()) / 1.0e6d);
        }

        synchronized (lock) {
            // Only a reply to the latest request cancels the wait; a late reply to an earlier id
            // leaves the timer running.
            if (message.getEncodedValue() == requestId && responseTimer != null) {
                scheduler.cancelTimer(responseTimer);
                responseTimer = null;
            }
        }
    }

    private void sendKeepAliveResponse(ProtocolMessage message) {
        // The incoming message is reused with only its type changed, so its id goes back to the
        // peer unchanged.
        message.setMessageType(1281);
        LOGGER.log(Level.FINER, "Sending KeepAlive Response to %1$s", channel.getRemoteAddress());
        WriteResult writeResult = channel.write(toBuffers(message), null);
        LOGGER.log(Level.FINEST, "KeepAlive Response write status: %1$s", writeResult.toString());
    }

    /*
     * If a response to keepalive not received, send the keepalive again
     */
    private void onResponseTimeout() {

        synchronized (lock) {
            // A read since the last inactivity tick, or a wait already cancelled, means the peer
            // is alive, so no miss is counted.
            if (readActivity || responseTimer == null) {
                LOGGER.log(Level.FINER, "Receive activity from %1$s, treating the channel alive.",channel.getRemoteAddress());
                responseTimer = null;
                return;
            }

            // The default of 1 declares the peer dead on the first timeout. With 3, two resends
            // happen before the third timeout ends it. The dead-peer callback runs after leaving
            // lock.
            if (++missedResponses >= options.maxMissedResponses ) {
                // terminate the dead peer
            } else {
                LOGGER.warning("Resending KeepAlive Request #" + missedResponses +
                                " to " + channel.getRemoteAddress());

                sendKeepAliveRequest();
                return;
            }
        }

        // terminate the dead peer
        onDeadPeer();
    }

    /*
     * Send a KeepAlive Request
     */
    private void sendKeepAliveRequest() {
         // Callers hold lock. Each request gets a new id so that replies can be matched against
         // the latest one.
         ++requestId;

         // The stamp is echoed back by the peer and used for the round-trip time in
         // handleKeepAliveResponse.
         KeepAliveResponse keepAliveResponse = new KeepAliveResponse(System.nanoTime());

         ProtocolMessage message = new ProtocolMessage();
         message.setEncodedValue(requestId);
         message.setMessageType(1280);
         message.addField(keepAliveResponse);

         WriteResult writeResult = channel.write(toBuffers(message), null);

         LOGGER.log(Level.FINEST, "KeepAlive Request write status: %1$s",writeResult);

         //schedule expected response timeout
         long time = System.currentTimeMillis() + options.responseTimeoutMillis;
         // The deadline is absolute wall-clock time; with the default 5000 ms it lies five seconds
         // after sending.
         responseTimer = scheduler.schedule(time, responseTask);

         LOGGER.log(Level.FINEST, "Waiting for KeepAlive response " +
             "from %1$s for %2$s ms", new Object[] {channel.getRemoteAddress(), time});
    }

    /*
     * After an expected interval of time, if we have not received any
     * activity on this connection, send a KeepAlive Request.
     */
    private void onInactivityTimer() {

        synchronized (lock) {
            if (inactivityTimer == null) {
                return;
            }
            // A read since the last tick proves the peer is alive, so any pending wait is dropped
            // and the flag is cleared for the next interval.
            if (readActivity) {
                //read activity
                if (responseTimer != null) {
                    scheduler.cancelTimer(responseTimer);
                    responseTimer = null;
                    LOGGER.finest("Recent Read Activity in the last interval. Cancel wait for KeepAlive Response.");
                } else {
                    LOGGER.finest("Recent Read Activity in the last interval. No need to send KeepAlive Request.");
                }
                readActivity = false;

            } else {
                // Only one request is in flight at a time, and a new cycle starts with a missed
                // count of zero.
                if (responseTimer == null) {

                    //no response pending
                    missedResponses = 0;
                    LOGGER.log(Level.FINER, "Sending KeepAlive request to %1$s", channel.getRemoteAddress());
                    sendKeepAliveRequest();

                } else {
                    LOGGER.finest("Awaiting KeepAlive Response... Not sending another KeepAlive request");
                }
            }


            //Reschedule the inactivity timer
            long currentTime = System.currentTimeMillis();
            long delta = options.inactivityTimeoutMillis;
            long scheduleTime;
            // The next tick comes one timeout after the last read, or one timeout from now if that
            // read is older. With 15000 ms and a read 4000 ms ago, the next tick is in 11000 ms;
            // with a read 20000 ms ago, it is in 15000 ms.
            if (currentTime - lastReadMillis > delta) {
                scheduleTime = currentTime + delta;
            } else {
                scheduleTime = lastReadMillis + delta;
            }
            LOGGER.log(Level.FINER, "Rescheduling for %1$s ms", scheduleTime - currentTime);
            // The inactivity timer reschedules itself until size() clears inactivityTimer.
            inactivityTimer = scheduler.schedule(scheduleTime, inactivityTask);
        }
    }

    private void onRecvTimer() {
        // No read during the interval reports a dead peer. The timer still reschedules, so the
        // report repeats every interval until the session is closed.
        if(!readActivity)
            onDeadPeer();
        else
            readActivity = false;

        long time = System.currentTimeMillis()+(recvIntervalSeconds*1000);
        synchronized (this) {
            if (recvTimer != null) {
                recvTimer = scheduler.schedule(time, recvTask);
            }
        }
    }

    private void onSendTimer() {
        // A real write during the interval stands in for a keep-alive.
        if (writeActivity) {
            writeActivity = false;
        } else {
            if (shouldSendKeepAlive()) {
                // The keep-alive here is just a bare version header.
                VersionHeader versionHeader = new VersionHeader();
                WriteResult writeResult = channel.write(toBuffers(versionHeader), null);
                LOGGER.log(Level.FINE, "keep-alive write status: %1$s", writeResult.toString());
            }
        }
        long time = System.currentTimeMillis()+(sendIntervalSeconds*1000);
        synchronized (this) {
            if (sendTimer != null) {
                sendTimer = scheduler.schedule(time, sendTask);
            }
        }
    }

    private void scheduleTimers() {

        if (usesOptions) {
            // All three values must be positive; otherwise no timer is scheduled and the option
            // scheme stays off.
            if (scheduler == null || options.inactivityTimeoutMillis <= 0 ||
                options.responseTimeoutMillis <= 0 || options.maxMissedResponses <= 0 ) {
                return;
            }

            LOGGER.log(Level.FINE, "Scheduling inactivity clock every %1$s milliseconds", options.inactivityTimeoutMillis);
            long time = System.currentTimeMillis() + options.inactivityTimeoutMillis;
            inactivityTimer = scheduler.schedule(time, inactivityTask);
        } else {
            if (scheduler == null || keepAliveMode == KeepAliveMode.KEEPALIVE_NONE) {
                return;
            }

            if (keepAliveMode == KeepAliveMode.KEEPALIVE_SEND || keepAliveMode == KeepAliveMode.KEEPALIVE_SENDRECV) {
                assert(sendIntervalSeconds > 0);

                // First send after about half the send interval, rounded up.
                long timeout = System.currentTimeMillis() + ((sendIntervalSeconds + 1) * 1000 / 2);

                // This is the same monitor that onSendTimer and size() use. With an interval of 5
                // the first send comes at 3000 ms, and with 4 at 2500 ms.
                synchronized (this) {
                    sendTimer = scheduler.schedule(timeout, sendTask);
                }
            }
            if (keepAliveMode == KeepAliveMode.KEEPALIVE_RECV || keepAliveMode == KeepAliveMode.KEEPALIVE_SENDRECV) {
                assert(recvIntervalSeconds > 0);

                // Check for received data after the receive interval.
                long timeout = System.currentTimeMillis() + (recvIntervalSeconds * 1000);

                synchronized (this) {
                    recvTimer = scheduler.schedule(timeout, recvTask);
                }
            }
        }
    }

    private void logOutgoing(ProtocolMessage message, ByteBuffer [] buffer) {
        ChunkedByteOutput stream = new ChunkedByteOutput();
        try {
            message.writeTo(stream);
        } catch (IOException ex) {
            LOGGER.warning("Failure in streaming out prolog.");
        }
        ByteBuffer[] buffer2 = stream.toBuffers();

        StringBuilder bld2 = new StringBuilder();
        for (int i = 0; i < buffer2.length; ++i) {
            bld2.append(HexUtil.NEWLINE);
            HexUtil.appendHex(bld2, buffer2[i].array(),
                    buffer2[i].position(), buffer2[i].limit());
        }

        LOGGER.finest(""
                + "Sent message of MsgType: "
                + MessageTypeNames.toString(message.getHeaderFlags()) + "("
                + message.getHeaderFlags() + ") SVC: "
                + message.getLength() + " REQID: "
                + message.getEncodedValue() + " TO: "
                + channel.getRemoteAddress() + " LEN: "
                + message.getByteLength() + " PrologNumWords: "
                + message.getWordLength() + " PayloadNumBytes: "
                + message.getTimestamp() + " HeaderNumWords: "
                + message.getFieldCount() + " Prolog:"
                + bld2.toString());

        if (buffer != null) {
            StringBuilder bld = new StringBuilder();
            for (int i = 0; i < buffer.length; ++i) {
                bld.append(HexUtil.NEWLINE);
                HexUtil.appendHex(bld, buffer[i].array(),
                        0, buffer[i].limit());
            }

            LOGGER.finest("Payload:" + bld.toString());
        }
    }

    private void logIncoming(ProtocolMessage message, byte [] buffer, int offset, int total) {
        // The range is clamped to the array. With a buffer of 100 bytes, offset 40 and total 80,
        // only 60 bytes are dumped.
        int remaining = offset + total > buffer.length ?  buffer.length - offset : total;
        int prologLen = offset + (message.getWordLength() * 4) >  remaining ?  remaining : (message.getWordLength() * 4);

        StringBuilder bld = new StringBuilder();
        bld.append(HexUtil.NEWLINE);
        HexUtil.appendHex(bld, buffer, offset, offset + prologLen);

        LOGGER.finest(""
                + "Received message of MsgType: "
                + MessageTypeNames.toString(message.getHeaderFlags()) + "("
                + message.getHeaderFlags() + ") SVC: "
                + message.getLength() + " REQID: "
                + message.getEncodedValue() + " FROM: "
                + channel.getRemoteAddress() + " LEN: "
                + message.getByteLength() + " PrologNumWords: "
                + message.getWordLength() + " PayloadNumBytes: "
                + message.getTimestamp() + " HeaderNumWords: "
                + message.getFieldCount() + " Prolog: "
                + bld.toString());

        remaining -= prologLen;

        if (remaining > 0) {
            StringBuilder bld2 = new StringBuilder();
            bld2.append(HexUtil.NEWLINE);
            HexUtil.appendHex(bld2, buffer, offset + prologLen, offset
                    + prologLen + remaining);

            LOGGER.finest("Payload:" + bld2.toString());
        }
    }

    /**
     * This is logged as a warning whatever the logger level, unlike successful writes, which are
     * logged only at FINEST.
     */
    private void logWriteFailure(ProtocolMessage message, WriteResult writeResult) {
        ChunkedByteOutput stream = new ChunkedByteOutput();
        try {
            message.writeTo(stream);
        } catch (IOException ex) {
            LOGGER.warning("Failure in streaming out prolog.");
        }
        ByteBuffer[] buffer2 = stream.toBuffers();

        StringBuilder bld2 = new StringBuilder();
        for (int i = 0; i < buffer2.length; i++) {
            bld2.append(HexUtil.NEWLINE);
            HexUtil.appendHex(bld2, buffer2[i].array(),
                    buffer2[i].position(), buffer2[i].limit());
        }

        LOGGER.warning(""
                + "Failed to send message of MsgType: "
                + MessageTypeNames.toString(message.getHeaderFlags()) + "("
                + message.getHeaderFlags() + ") SVC: "
                + message.getLength() + " REQID: "
                + message.getEncodedValue() + " TO: "
                + channel.getRemoteAddress() + " LEN: "
                + message.getByteLength() + " PrologNumWords: "
                + message.getWordLength() + " PayloadNumBytes: "
                + message.getTimestamp() + " HeaderNumWords: "
                + message.getFieldCount() + " ErrorCode: "
                + writeResult);
    }

    /**
     * Get the <code>ConnectionOptions</code> associated with this connection.
     * @return the options
     */
    public ConnectionOptions getListener() {
        return listener;
    }
}
