package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides access to a stream of bytes exchanged over an underlying
 * socket.  All interaction with this class must be thread-safe.
 *
 * This class cooperates with an associated {@link EventDispatcher} to handle
 * asynchronous I/O.
 */
public final class CbSocketChannel implements Channel {

    private SocketChannel channel;
    private EventDispatcher dispatcher;
    private Object registration;
    private StateListener stateListener;
    private ConnectionState state;
    private LinkedList<ReadRequest> readRequests;
    private LinkedList<WriteRequest> writeRequests;
    private ByteBuffer readBuffer;
    private InetSocketAddress localAddress;
    private InetSocketAddress remoteAddress;
    private int writeLimit;
    private long pendingWriteBytes;
    private AtomicInteger inFlight;
    private static final Logger LOGGER = LoggerFactory.getLogger(
            "blpapi.infr.CbSocketChannel");

    /**
     * Creates a new channel over the specified {@code socketChannel} using
     * the specified {@code dispatcher} to handle incoming events.  An internal
     * write buffer will be used that can grow to a maximum of
     * {@code writeLimit} bytes.
     *
     * @param  socketChannel the initial socket channel
     * @param  dispatcher the dispatcher that will service incoming
     *               events for the newly opened channel
     * @param  writeLimit the maximum number of bytes that can be
     *               buffered for writing
     * @throws IOException if the socket channel cannot be configured
     */
    public CbSocketChannel(SocketChannel socketChannel,
            EventDispatcher dispatcher, int writeLimit) throws IOException {
        // Channels built here start out CONNECTED, so init also records both socket addresses and
        // disables Nagle.
        init(socketChannel, ConnectionState.CONNECTED, dispatcher, writeLimit);
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * It is safe to call this method multiple times, but only the first
     * invocation will close the channel and release any used resources.<br>
     */
    @Override
    public void close() {
        // The state check and the switch to CLOSED share one lock, so concurrent callers cannot
        // both deregister and close the socket.
        synchronized (this) {
            if (state == ConnectionState.CLOSED) {
                return;
            }
            state = ConnectionState.CLOSED;

            // First, deregister from the dispatcher
            //
            dispatcher.deregister(registration);

            // Then clean up the socket.
            //
            try {
                channel.close();
            }
            catch (IOException e) {
                LOGGER.log(Level.WARNING,"Failed to close channel",e);
            }
        }
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadResult read(int numBytes, ReadCallback readCb) {
        assert numBytes > 0;

        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                return ReadResult.CLOSED;
            }

            // Queue the read request; the first queued request enables
            // read interest on the dispatcher.
            final ReadRequest rr = new ReadRequest(numBytes,readCb);
            // Requests are served strictly in FIFO order; handleRead always works on the head of
            // this list.
            readRequests.addLast(rr);

            // Interest is added only on the empty-to-one transition; handleRead removes it again
            // once the queue drains.
            if (readRequests.size() == 1) {
                dispatcher.addInterest(registration,SelectionKey.OP_READ);
            }
        }
        return ReadResult.SUCCESS;
    }

    /**
     * This task runs upon read timeout.
     */
    private class TimeoutTask implements Callable<Void> {

        private ReadRequest request;

        /**
         * Create a new timeout task for the specified {@code request}.
         */
        public TimeoutTask(ReadRequest request) {
            this.request = request;
        }

        /**
         * Removes the request from the queue and reports the timeout.
         */
        public Void call() {
            // This locks the enclosing channel, so this removal is serialized with the channel's
            // other uses of readRequests.
            synchronized (CbSocketChannel.this) {
                final ReadCallback.ReadInfo ri = new ReadCallback.ReadInfo();
                final ListIterator<ReadRequest> reqIter =
                    readRequests.listIterator();
                while (reqIter.hasNext()) {
                    final ReadRequest nxt = reqIter.next();
                    // Matching is by identity; if the request was already consumed, nothing is
                    // removed but the TIMEOUT callback still fires.
                    if (nxt == request) {
                        reqIter.remove();
                        break;
                    }
                }
                request.callback.onRead(ReadResult.TIMEOUT,ri,null);
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    public ReadResult readWithTimeout(int numBytes, long readTimeoutMilliSecond,
            ReadCallback readCb) {
        assert readTimeoutMilliSecond > 0;
        assert numBytes > 0;

        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                return ReadResult.CLOSED;
            }

            // Queue the read request and schedule its timeout; the first
            // queued request enables read interest on the dispatcher.
            final ReadRequest rr = new ReadRequest(numBytes,readCb);
            readRequests.addLast(rr);
            final TimeoutTask timeoutTask = new TimeoutTask(rr);
            // The deadline is an absolute wall-clock time, for example now + 500 ms for a 500 ms
            // timeout.
            rr.timeoutHandle = dispatcher.schedule(
                    System.currentTimeMillis()+readTimeoutMilliSecond,
                                               timeoutTask);

            if (readRequests.size() == 1) {
                dispatcher.addInterest(registration,SelectionKey.OP_READ);
            }
        }
        return ReadResult.SUCCESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WriteResult write(ByteBuffer[] buffers, WriteCallback writeCb) {
        // The write limit is passed in the timeout parameter, and writeWithTimeout compares that
        // value against pending bytes as a buffer cap.
        final WriteResult wr = writeWithTimeout(buffers,writeCb,writeLimit);
        return wr;
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    public WriteResult writeWithTimeout(ByteBuffer[] buffers,
            WriteCallback writeCb, int timeoutMilliSeconds) {
        // Duplicate the write buffers so the caller's buffer positions are
        // left untouched.
        final ByteBuffer[] outBuffers = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; ++i) {
            // Duplicates share content with the caller's buffers but have their own position and
            // limit, so the write below advances only the copies.
            outBuffers[i] = buffers[i].duplicate();
        }

        long amountTransferred = 0;
        long amountToTransfer;

        // A write with nothing remaining, including an empty array, succeeds without taking the
        // lock or calling a callback.
        if ((amountToTransfer = totalRemaining(outBuffers)) <= 0) {
            return WriteResult.SUCCESS;
        }
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                return WriteResult.CLOSED;
            }

            // Immediately put this onto the write queue to avoid re-ordering
            // the stream if it's not empty, otherwise try to write it out.
            //
            if (pendingWriteBytes > 0) {
                // The request is rejected whole rather than partly queued; for example, with 900
                // bytes pending, a 200-byte request and a limit of 1000, the result is
                // WRITE_BUFFER_FULL.
                if (pendingWriteBytes+amountToTransfer > timeoutMilliSeconds) {
                    return WriteResult.WRITE_BUFFER_FULL;
                }
                enqueueWrite(outBuffers,amountToTransfer,writeCb);
                return WriteResult.SUCCESS;
            }

            boolean hasException = false;
            try {
                // This direct write runs under the lock, after the earlier check found no queued
                // bytes.
                amountTransferred = channel.write(outBuffers);
            }
            catch(IOException e) {
                hasException = true;
            }
            catch(Exception e) {
                hasException = true;
            }
            if(hasException) {
                // A failed write reports CLOSED but leaves the state and the socket as they are.
                return WriteResult.CLOSED;
            }
            // On a partial write, the duplicated buffers already sit at the unwritten position,
            // so the remainder is queued and writeCb is called later from handleWrite. When the
            // whole request is written here, writeCb is never called.
            if (amountTransferred < amountToTransfer) {
                enqueueWrite(outBuffers,amountToTransfer - amountTransferred,
                        writeCb);
            }
        }
        return WriteResult.SUCCESS;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Initialization method
     *
     * @param socketChannel the underlying socket channel
     * @param state connected state
     * @param d EventDispatcher object to dispatch events
     * @param writeLimit the maximum number of bytes buffered for writing
     * @throws IOException if the socket channel cannot be configured
     */
    private void init(
            SocketChannel socketChannel,
            ConnectionState state,
            EventDispatcher d,
            int writeLimit) throws IOException {

        this.channel = socketChannel;
        this.dispatcher = d;
        this.state = state;
        this.readRequests = new LinkedList<ReadRequest>();
        this.writeRequests = new LinkedList<WriteRequest>();
        // The read buffer starts at 4K and is grown or replaced in 4K multiples by
        // ensureReadCapacity and compactBuffer.
        this.readBuffer  = ByteBuffer.allocate(4096);
        this.localAddress = null;
        this.remoteAddress = null;
        this.writeLimit = writeLimit;
        this.pendingWriteBytes = 0;
        this.inFlight = new AtomicInteger(0);

        // Non-blocking mode is required before registering with the dispatcher, and it lets a
        // write return a partial count.
        this.channel.configureBlocking(false);
        this.registration = this.dispatcher.register(this.channel,
                new ReadyListener() {
            @Override
            public void accept(final int readyOps)
            {
                handleEvents(readyOps);
            }
        });
        if (state == ConnectionState.CONNECTED) {
            Socket s = socketChannel.socket();
            this.localAddress = new InetSocketAddress(s.getLocalAddress(),
                    s.getLocalPort());
            this.remoteAddress = new InetSocketAddress(s.getInetAddress(),
                    s.getPort());

            try {
                s.setTcpNoDelay(true);
            }
            catch (SocketException e) {
                LOGGER.log(Level.INFO,String.format(
                        "Failed to disable Nagle on socket connected to remote address: %1$s",
                        remoteAddress.toString()),e);
            }
        }
    }

    /**
     * Runs in a dispatcher thread
     *
     * @param readyOps readyOps shows which state the provided channel is ready for
     */
    private void handleEvents(int readyOps) {
        // Only one kind of event is handled per call, checked in this priority order.
        if ((readyOps & SelectionKey.OP_CONNECT)!= 0) {
            handleConnect();
        }
        else if ((readyOps & SelectionKey.OP_READ)!= 0) {
            handleRead();
        }
        else if ((readyOps & SelectionKey.OP_WRITE)!= 0) {
            handleWrite();
        }
        else {
            assert(false);
        }
    }

    /**
     * Runs in a dispatcher thread.
     */
    private void handleConnect() {
        ConnectionState connectResult = ConnectionState.PENDING;
        try {
            // finishConnect returning false leaves the state PENDING, and the next OP_CONNECT
            // event tries again.
            if (channel.finishConnect()) {
                connectResult = ConnectionState.CONNECTED;
            }
        }
        catch (IOException e) {
            connectResult = ConnectionState.UNCONNECTED;
        }

        if (connectResult != ConnectionState.PENDING) {
            synchronized (this) {
                this.state = connectResult;
                dispatcher.removeInterest(this.registration,
                        SelectionKey.OP_CONNECT);
                final Socket s = channel.socket();
                this.localAddress = new InetSocketAddress(s.getLocalAddress(),
                        s.getLocalPort());
                this.remoteAddress = new InetSocketAddress(
                        s.getInetAddress(),s.getPort());

            }
            // This notifies outside the lock, reading state after release; stateListener is never
            // assigned within this class.
            stateListener.onStateChange(state);
        }
    }

    /**
     * Runs in a dispatcher thread.
     */
    private void handleRead()
    {
        ReadRequest rr = null;
        int numBuffered = 0;
        boolean processingInterrupted = false;
        while (true) {
            synchronized (this) {
                // Read interest is dropped only once no requests remain, so the dispatcher does
                // not spin on readable data nobody has asked for.
                if (readRequests.size() <= 0) {
                    dispatcher.removeInterest(registration,
                            SelectionKey.OP_READ);
                    return;
                }
                rr = readRequests.getFirst();

                // Ensure there's adequate space to store new data
                //
                ensureReadCapacity(rr.bytesNeeded);
                numBuffered = readBuffer.position();
            }

            int amountRead = 0;
            try {
                // A single read may bring in bytes for several queued requests; processReadRequest
                // serves the head request repeatedly.
                amountRead = channel.read(readBuffer);
                // A read of -1 means the peer closed the stream, which is treated the same as an
                // I/O error.
                if(amountRead == -1) {
                    processingInterrupted = true;
                    break;
                }
                numBuffered += amountRead;
            }
            catch (IOException e) {
                // The stream is closed.
                processingInterrupted = true;
                break;
            }

            // If the head request still lacks data, the loop stops and waits for the next OP_READ.
            if (numBuffered >= rr.bytesNeeded) {
                processReadRequest(rr,numBuffered);
            }
            else {
                break;
            }
        }
        // Closing first sets the state to CLOSED, so callbacks invoked by failAll cannot queue new
        // reads.
        if(processingInterrupted) {
            close();
            failAll();
        }
    }

    private void processReadRequest(ReadRequest rr, int numBuffered) {
        boolean sliced = false;
        int bytesExpected = rr.bytesNeeded;

        ByteBuffer dupBuffer = readBuffer.duplicate();
        dupBuffer.flip(); // Prepare for reading.
        // remaining = limit-position = number of bytes filled

        inFlight.incrementAndGet();
        // The callback reports in ri how many bytes it consumed (bytesTotal) and how many it needs
        // next (bytesRead). A need of zero or less, or cancellation, removes the request.
        while (dupBuffer.remaining() >= bytesExpected) {
            int bytesTotal = 0;
            final int origPos = dupBuffer.position();
            final ReadCallback.ReadInfo ri = new ReadCallback.ReadInfo();

            // Cancel the timeout handler.
            //
            if (rr.timeoutHandle != null) {
                dispatcher.cancelTimer(rr.timeoutHandle);
                rr.timeoutHandle = null;
            }

            rr.callback.onRead(ReadResult.SUCCESS,ri,dupBuffer);

            bytesTotal = ri.bytesTotal;
            bytesExpected = ri.bytesRead;
            // The consumed count is clamped to the range 0..numBuffered, and the new position is
            // clamped to the limit, so a bad callback cannot move past the filled data.
            if (bytesTotal < 0) {
                bytesTotal = 0;
            }
            else if (bytesTotal > numBuffered) {
                bytesTotal = numBuffered;
            }

            if (bytesTotal > 0) {
                sliced = true;
            }
            int newPos = origPos + bytesTotal;
            if (newPos > dupBuffer.limit()) {
                newPos = dupBuffer.limit();
            }
            // A fresh duplicate is made so that any buffer the callback kept is not moved by the
            // position change.
            dupBuffer = dupBuffer.duplicate();
            dupBuffer.position(newPos);

            synchronized (this) {
                if (bytesExpected > 0 && !rr.cancelled) {
                    rr.bytesNeeded = bytesExpected;
                }
                else {
                    readRequests.removeFirst();
                    break;
                }
            }
        }
        inFlight.decrementAndGet();
        if (rr.cancelled) {
            rr.callback.onRead(ReadResult.CANCELLED,
                    new ReadCallback.ReadInfo(),null);
        }
        if (sliced) {
            // The buffer is rebuilt only when something was consumed; otherwise readBuffer keeps
            // its bytes and position.
            compactBuffer(dupBuffer, bytesExpected);
        }
    }

    private void compactBuffer(ByteBuffer dupBuffer, int bytesExpected) {
        // Allocate room for the larger of the leftover bytes and the next
        // requested amount, rounded up to a multiple of 4K.
        //
        final int remaining = dupBuffer.remaining(); // remaining bytes of message

        final int toAllocate = (remaining < bytesExpected)
            ? bytesExpected : remaining;
        // For example, 5000 leftover bytes gives 8192. When both leftover and need are 0, the
        // result is 4096.
        int newSize = (((toAllocate == 0 ? 4096 : toAllocate) - 1)
                / 4096 + 1) * 4096;
        final ByteBuffer nb = ByteBuffer.allocate(newSize); // zeroes out buffer

        // nb is in a write state
        try {
            nb.put(dupBuffer); // copy remaining bytes of message to the new buffer
        }
        catch (BufferOverflowException e) {
            LOGGER.log(Level.SEVERE,"Internal error: buffer overflow", e);
        }
        readBuffer = nb; // Override the readBuffer reference with larger/leftover buffer
    }

    private void ensureReadCapacity(int bytesNeeded) {
        final int fsize = readBuffer.remaining();
        if (fsize >= bytesNeeded) {
            return;
        }

        readBuffer.flip();
        // The new size holds the buffered bytes plus the needed amount, rounded up to 4K. For
        // example, 100 buffered and 5000 needed gives 8192.
        int size = (((bytesNeeded + readBuffer.remaining() - 1)
                / 4096) + 1) * 4096;
        final ByteBuffer nb = ByteBuffer.allocate(size);
        nb.put(readBuffer);
        readBuffer = nb;
    }

    /** Runs in a dispatcher thread. */
    private void handleWrite() {
        while (true) {
            WriteRequest wr = null;
            WriteResult result = WriteResult.SUCCESS;
            synchronized (this) {
                if (writeRequests.size() <= 0) {
                    dispatcher.removeInterest(registration,
                            SelectionKey.OP_WRITE);
                    return;
                }
                wr = writeRequests.getFirst();
                if (wr.cancelled) {
                    writeRequests.removeFirst();
                    result = WriteResult.CANCELLED;
                }
            }

            assert(wr != null);

            if (result == WriteResult.CANCELLED) {
                // Cancelled writes are completed in queue order, outside the lock; the callback
                // may be null.
                if (wr.callback != null) {
                    wr.callback.onWriteComplete(WriteResult.CANCELLED);
                }
                continue;
            }

            boolean hasException = false;
            long amountTransferred = 0L;
            final long amountExpected = totalRemaining(wr.buffers);
            try {
                amountTransferred = channel.write(wr.buffers);
            }
            catch (IOException e) {
                hasException = true;
            }
            catch (Exception e) {
                hasException = true;
            }
            // On an exception the channel is closed; pending reads get CLOSED and queued writes
            // are dropped.
            if (hasException) {
                close();
                failAll();
                return;
            }

            synchronized (this) {
                pendingWriteBytes -= amountTransferred;
                // A partial write leaves the request at the head; the next OP_WRITE resumes from
                // the buffers' advanced positions.
                if (amountTransferred == amountExpected) {
                    if(wr.callback != null) {
                        wr.callback.onWriteComplete(WriteResult.SUCCESS);
                    }
                    writeRequests.removeFirst();
                }
                else {
                    break;
                }
            }
        }
        return;
    }

    /**
     * This method will enqueue the specified {@code buffers} and associated
     * {@code callback} to the list of pending write requests.
     *
     * The caller of this method is responsible for any locking that may be
     * needed around the socket.
     */
    private void enqueueWrite(
           ByteBuffer[] buffers,
           long bytesToBeWritten,
           WriteCallback writeCb) {
        // Callers must hold the lock; pendingWriteBytes always equals the unwritten bytes across
        // queued requests.
        assert (bytesToBeWritten == totalRemaining(buffers));
        pendingWriteBytes += bytesToBeWritten;

        final WriteRequest wr = new WriteRequest(buffers,writeCb);
        writeRequests.addLast(wr);

        if ( writeRequests.size() == 1 ) {
            dispatcher.addInterest(registration,
                    SelectionKey.OP_WRITE);
        }
    }

    /**
     * This method returns the total number of bytes remaining for the specified
     * {@code buffers}.
     */
    private long totalRemaining(ByteBuffer[] buffers) {
        long result = 0;
        for (ByteBuffer buf : buffers) {
            result+=buf.remaining();
        }
        return result;
    }

    private void failAll() {

        final ArrayList<ReadCallback> failedReadCbs = new ArrayList<ReadCallback>();
        synchronized (this) {
            ListIterator<ReadRequest> reqIter = readRequests.listIterator();
            while (reqIter.hasNext()) {
                ReadRequest victim = reqIter.next();
                failedReadCbs.add(victim.callback);
                reqIter.remove();
                if (victim.timeoutHandle != null) {
                    dispatcher.cancelTimer(victim.timeoutHandle);
                    victim.timeoutHandle = null;
                }
            }

            final ListIterator<WriteRequest> writeIter =
                writeRequests.listIterator();
            while (writeIter.hasNext()) {
                // Queued writes are dropped without calling their write callbacks.
                writeIter.next();
                writeIter.remove();
            }
        }

        // Read callbacks are gathered under the lock and called after it is released.
        for (ReadCallback nxt : failedReadCbs) {
            nxt.onRead(ReadResult.CLOSED,new ReadCallback.ReadInfo(),null);
        }
    }
}
