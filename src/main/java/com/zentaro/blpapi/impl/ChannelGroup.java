/*
 * Owns the connections of one session platform and routes requests, cancellations, messages and
 * queries to either a chosen connection or the primary one. The constructor builds one connection
 * per settings entry, using the factory if one is given and a PlatformConnection otherwise. Each
 * connection gets an IntId equal to its list position, and all of them share one single-thread
 * daemon executor. Routing through channelFor uses the connection at the id's index, or the
 * primary connection for the null id. The primary stays null until setPrimary is called, so
 * null-id calls depend on that call having been made first. start and stop only flip a shared
 * flag, and stop also stops every connection and shuts the executor down.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Holds the channels of a session platform and routes
 * requests and messages to the primary or a given channel.
 */
public class ChannelGroup implements SessionPlatform {

    /**
     * Indexed by channel number: the connection built from the i-th settings entry sits at index i
     * and has IntId(i).
     */
    private List<Connection> channels;
    
    /**
     * Target of every call made with CompositeId.getNullId(). It is null until setPrimary runs.
     */
    Connection primaryChannel;
    /**
     * The compare-and-set on this flag makes start succeed only from stopped and stop only from
     * started. Any other call returns 1002.
     */
    private AtomicBoolean started; // 'started' is only true after calling 'start' method
    private final ExecutorService executor;
    /**
     * Holds whatever the last setProtocolMode stored. It starts as PROTOCOL_NOT_SELECTED.
     */
    private ProtocolMode protocolState;
        
    public ChannelGroup(final PlatformOptions options,
                        List<Connection.ChannelSettings> chOptions,
                        EventDispatcher eventManager,
                        MessageFilter callback,
                        int maxEventQSize) {
    
        // Delegates with a null factory, so the default PlatformConnection factory is used.
        this(options, chOptions, eventManager, callback, null, maxEventQSize);
    }
    
    public ChannelGroup(final PlatformOptions options,
                        List<Connection.ChannelSettings> chOptions,
                        EventDispatcher eventManager,
                        MessageFilter callback,
                        SessionFactory channelFactory,
                        int maxEventQSize) {
           
        // These checks run only when assertions are enabled. Without them, nulls are passed on to
        // every connection.
        assert(eventManager != null) : "EventDispatcher not provided";
        assert(callback != null) : "OutOfBandMsgCallback not provided";
    
        // The flag starts false, so the first start call returns 0.
        this.started = new AtomicBoolean();
        
        /* Single daemon thread shared by all channels */
        this.executor = Executors.newSingleThreadExecutor(
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    }
                });
        
        // The default factory forwards every argument unchanged to the PlatformConnection
        // constructor.
        if (channelFactory == null) {   
            channelFactory = new SessionFactory() {
                @Override
                public Connection createSession(
                        final Connection.ChannelSettings chOptions, 
                        final CompositeId.IntId id,
                        final EventDispatcher eventManager,
                        final ProcessType processType,
                        final String authOptions,
                        final SessionOptions.ClientMode clientMode,
                        final int maxPendingRequests,
                        final int maxEventsInFlight,
                        final MessageFilter callback,
                        final ExecutorService executor,
                        int maxEventQSize) {
                    return new PlatformConnection(chOptions, 
                                                  id, 
                                                  eventManager, 
                                                  processType, 
                                                  authOptions, 
                                                  clientMode, 
                                                  maxPendingRequests, 
                                                  maxEventsInFlight, 
                                                  callback,
                                                  executor, 
                                                  maxEventQSize);
                }
            };
        }
    
        this.channels = new ArrayList<Connection>(chOptions.size());
        // The host name is joined directly to the marker with no separator. For a host name "h"
        // the string is "hALIVE_REQUEST_SUPPORTED:1\r\n". The same string is passed to every
        // connection.
        String authOptions = options.getHostName() + 
                             "ALIVE_REQUEST_SUPPORTED:" + 
                             (1) + "\r\n";
        for (int i = 0; i < chOptions.size(); i++) {
            // Connections are only created here. None is started until startPlatform is called for
            // its id.
            channels.add(channelFactory.createSession(
                    chOptions.get(i),
                    new CompositeId.IntId(i),
                    eventManager,
                    options.getAuthenticator(),
                    authOptions,
                    options.getClientMode(),
                    options.getMaxPendingRequests(),
                    options.getMaxBurst(),
                    callback,
                    executor,
                    maxEventQSize));
        }
        this.primaryChannel = null;
        this.protocolState = ProtocolMode.PROTOCOL_NOT_SELECTED;
    }
    
    @Override
    public void setMessageFilter(MessageFilter callback) {
        for (Connection c: channels) {
            c.setSecondaryHandler(callback);
        }
    }
    
    @Override
    public int start() {
        // Starting does not start any connection; it only marks the group as started.
        if (started.compareAndSet(false, true)) {
            return 0;
        }
        else {
            return 1002;
        }
    }
    
    @Override
    public int stop() {
        // Only a started group is stopped. All connections are stopped first, then the shared
        // executor is shut down. The flag can be set again by start, but the executor is not
        // recreated.
        if (started.compareAndSet(true, false)) {
            for (Connection c: channels) {
                c.stop();
            }
            executor.shutdown();
            return 0;
        }
        else {
            return 1002;
        }
    }
    
    @Override
    public AbstractEventSender.MessageId sendRequest(final ProtocolMessage message,
                                    final java.nio.ByteBuffer[] buffers,
                                    final RequestContext context,
                                    final ResponseHandler handler, 
                                    final boolean coalesce,
                                    final CompositeId channelId) {
        AbstractEventSender.MessageId disconnected = null;
        
        try {
            // Passes throwQueueOverflow as true. If the overflow exception arrives, the assertion
            // fails when assertions are enabled; otherwise null is returned instead of a message
            // id.
            disconnected = sendRequest(
                    message, buffers, context, handler, coalesce, true, channelId); 
        }
        catch (QueueOverflowException qoe) {
            assert false : "QueueOverflowException";
        }
        return disconnected;
    }
    
    @Override
    public AbstractEventSender.MessageId sendRequest(final ProtocolMessage message,
                                    final java.nio.ByteBuffer[] buffers,
                                    final RequestContext context,
                                    final ResponseHandler handler, 
                                    final boolean coalesce) {
        AbstractEventSender.MessageId disconnected = null;
        
        try {
            // Same overflow handling as the channel-specific overload, sent to the primary
            // connection through the null id.
            disconnected = sendRequest(
                    message, buffers, context, handler, coalesce, true); 
        }
        catch (QueueOverflowException qoe) {
            assert false : "QueueOverflowException";
        }
        return disconnected;
    }
    
    @Override
    public AbstractEventSender.MessageId sendRequest(final ProtocolMessage message,
                                    final java.nio.ByteBuffer[] buffers,
                                    final RequestContext context,
                                    final ResponseHandler handler, 
                                    final boolean coalesce,
                                    final boolean throwQueueOverflow)
        throws QueueOverflowException {
        
        return sendRequest(message, buffers, context, handler, coalesce, 
                throwQueueOverflow, CompositeId.getNullId());
    }

    @Override
    public AbstractEventSender.MessageId sendRequest(final ProtocolMessage message,
                                    final java.nio.ByteBuffer[] buffers,
                                    final RequestContext context,
                                    final ResponseHandler handler, 
                                    final boolean coalesce,
                                    final boolean throwQueueOverflow,
                                    final CompositeId channelId) 
        throws QueueOverflowException {
        
        // A fresh id is taken before the send and returned to the caller, who can later pass it to
        // cancelRequest or receiveOn.
        AbstractEventSender.MessageId disconnected = AbstractEventSender.MessageId.nextId();
        Connection chn = channelFor(channelId);
         
        if (context != null) {
            // Authorization is encoded into the message using the client id of the connection
            // chosen for the send, so this must happen after channelFor and before submitRequest.
            context.encodeAuthorization(message,chn.getClientId());
        }
        chn.submitRequest(
                message, buffers, handler, 
                disconnected, 
                coalesce, throwQueueOverflow);        
        return disconnected;
    }
    
    @Override
    public void cancelRequest(final AbstractEventSender.MessageId id) throws IOException {
        // Cancels on the primary connection by routing through receiveOn with the null id.
        receiveOn(id, CompositeId.getNullId());
    }
    
    @Override
    public void receiveOn(final AbstractEventSender.MessageId id, 
                          final CompositeId channelId) 
        throws IOException {
        
        Connection chn = channelFor(channelId);
        // receiveOn cancels the request with this id on the selected connection.
        chn.cancelRequest(id);
    }
    
    @Override
    public void sendMessage(final ProtocolMessage message,
                            final java.nio.ByteBuffer[] buffers) 
        throws IOException {
        sendMessageOn(message, buffers, CompositeId.getNullId());
    }
    
    @Override
    public void sendMessageOn(final ProtocolMessage message,
                              final java.nio.ByteBuffer[] buffers,
                              final CompositeId channelId) 
        throws IOException {
        
        Connection chn = channelFor(channelId);
        chn.writeMessage(message, buffers);
    }
    
    @Override
    public List<CompositeId.IntId> getPlatformIds() {
        // Returns a new list holding each connection's id source, in channel order.
        List<CompositeId.IntId> ids = 
            new ArrayList<CompositeId.IntId>();
        for (Connection c : channels) {
            ids.add(c.getClientIdSource());
        }
        return ids;
    }
    
    @Override
    public void setPrimary(CompositeId channelId) {
        // The null id cannot become the primary, because channelFor would then have to resolve the
        // primary to itself.
        assert(channelId != CompositeId.getNullId());
        primaryChannel = channelFor(channelId);
    }
    
    @Override
    public int startPlatform(CompositeId.IntId id, 
                             PlatformConnection.ConnectionListener connGuard,
                             int timeoutMsecs) {
        // The id must be a valid index. The start result and the listener are handled by the
        // connection itself.
        assert(id.value >= 0 && 
               id.value < channels.size() && 
               channels.get(id.value) != null);
        return channels.get(id.value).start(connGuard, timeoutMsecs);
    }
    
    @Override
    public CompositeId getChannel(CompositeId.IntId id) {
        return channels.get(id.value).getClientId();
    }
    
    @Override
    public ProtocolMode getProtocolMode() {
        return protocolState;
    }
    
    @Override
    public ConnectionOptions getProperties(CompositeId channelId) {
        return channelFor(channelId).getStatistics();
    }
    
    @Override
    public void setProtocolMode(ProtocolMode n) {
        this.protocolState = n;
    }
    
    @Override
    public SessionOptions.ServerAddress getServerAddress(CompositeId channelId) {
        return channelFor(channelId).getServerAddress();
    }
    
    @Override
    public InetSocketAddress getLocalAddress(CompositeId channelId) {
        return channelFor(channelId).getLocalAddress();
    }
    
    private Connection channelFor(CompositeId id) {
        // The null id is recognised by reference, not by equals. Any other id is used as an index
        // through getKey().value, so an index outside the list throws IndexOutOfBoundsException.
        if (id == CompositeId.getNullId()) {
            /* Should have been initialised on startup */
            assert(primaryChannel != null);
            return primaryChannel;
        } 
        else {
            return channels.get(id.getKey().value); 
        }
    }

    @Override
    public boolean isConnected(CompositeId channelId) {
        return channelFor(channelId).isConnected();
    }
    
    public InetSocketAddress getRemoteAddress(CompositeId channelId) {
        return channelFor(channelId).getRemoteAddress();
    }
    
    @Override
    public void stopPlatform(CompositeId.IntId platformId) {
        // Stops a single connection only; the started flag and the executor are left as they are.
        channels.get(platformId.value).stop();
    }
}
