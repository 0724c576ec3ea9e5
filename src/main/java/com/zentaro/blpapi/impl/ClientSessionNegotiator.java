/*
 * Runs the client side of a connection handshake on a Channel and reports its outcome to a
 * NegotiationListener. start arms a timed 24-byte read, and every read result goes through
 * onChannelRead. There, a V1 peer (first byte is a major version of at least 1) is told apart from
 * a V0 peer (leading int is a packet type). A V0 long header goes to processHeader, which either
 * switches to V1 when its tag carries a version marker or sends the legacy connect request. V1
 * messages go to handleV1Message, which sends the V1 connect request or, on a connect grant,
 * merges the peer's feature string into featureSet. The state moves from INITIAL to ALIVE_WAIT to
 * CONNECTGRANT_WAIT and ends at COMPLETE, which is set before each listener call.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSessionNegotiator {
    
    /**
     * Receives each reported outcome together with the options gathered so far; status is one of
     * the NegotiationStatus constants.
     */
    public static interface NegotiationListener {
        public void onNegotiationStatus(NegotiationStatus status,
                                        ClientSessionNegotiator negotiator,
                                        ConnectionOptions features);
    }

    /**
     * Fixed set of constants behind a private constructor, so values are compared with ==;
     * toString gives the label.
     */
    public static class NegotiationStatus {
        private String label;

        private NegotiationStatus(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    
        public final static NegotiationStatus SUCCESS =
            new NegotiationStatus("SUCCESS");
        public final static NegotiationStatus IO_ERROR =
            new NegotiationStatus("IO_ERROR");
        public final static NegotiationStatus CANCELED =
            new NegotiationStatus("CANCELED");
        public final static NegotiationStatus NEGOTIATION_ERROR =
            new NegotiationStatus("NEGOTIATION_ERROR");
        public final static NegotiationStatus INTERNAL_ERROR =
            new NegotiationStatus("INTERNAL_ERROR");
        public final static NegotiationStatus UNSUPPORTED_PEER_PROT_VERSION =
            new NegotiationStatus("UNSUPPORTED_PEER_PROT_VERSION");
    }
  
    /**
     * Steps of the handshake, compared by identity like NegotiationStatus; COMPLETE means an
     * outcome has been reported.
     */
    public static class NegotiationState {
        private String label;

        private NegotiationState(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    
        public final static NegotiationState INITIAL =
            new NegotiationState("INITIAL");
        public final static NegotiationState ALIVE_WAIT =
            new NegotiationState("ALIVE_WAIT");
        public final static NegotiationState CONNECTGRANT_WAIT =
            new NegotiationState("CONNECTGRANT_WAIT");
        public final static NegotiationState COMPLETE =
            new NegotiationState("COMPLETE");
    }

    private Logger logger;
  
    /**
     * Collects addresses, endpoint, peer session version and peer features; it is passed to the
     * listener with each status.
     */
    private ConnectionOptions featureSet;
    private Channel channel;
    private NegotiationListener listener;
    private NegotiationState state;
    private final long timeoutMillis;
    /**
     * Local version, written into both connect requests through encodeVersion.
     */
    private ShortQuad version;
    private Channel.ReadCallback channelHandler;
    /**
     * True until the peer is known to speak V1; once false, every successful read goes straight to
     * handleV1Message.
     */
    private boolean awaitingVersion;
    /**
     * Sent as the payload of the V1 connect request.
     */
    private String featureString;

    /**
     * The constructor arms no read; start must be called for the first one. The handler is a fixed
     * callback that forwards each read result to onChannelRead.
     */
    public ClientSessionNegotiator(Channel channel,
                                   NegotiationListener listener, ShortQuad version, 
                                   ProcessType endpoint,
                                   String featureString,
                                   long   timeoutMillis,
                                   String sessionName) {
        logger = LoggerFactory.getLogger(
                 "blpapi.Session.ApiClientSessionNegotiator." + sessionName);
        featureSet = new ConnectionOptions();
        featureSet.setLocalAddress(  channel.getLocalAddress() );
        featureSet.setRemoteAddress( channel.getRemoteAddress());
        featureSet.setEndpoint(endpoint);
        this.featureString = featureString;
        
        this.channel = channel;
        this.listener = listener;
        this.state = NegotiationState.INITIAL;
        this.timeoutMillis = timeoutMillis;
        this.version = version;
        this.channelHandler = new Channel.ReadCallback() {
            public void onRead(Channel.ReadResult status, ReadInfo info,
                               ByteBuffer buffer) {
                onChannelRead(status, info, buffer);
            }
        };
        awaitingVersion = true;
    }

    /**
     * Moves to ALIVE_WAIT before arming the read, so the first callback sees it. Returns -1 if the
     * channel refuses the read and 0 otherwise; the negotiation result itself arrives later
     * through the listener.
     */
    public int start() {
        int ec = 0;
        state = NegotiationState.ALIVE_WAIT;
        // 24 bytes is the V0 header length that onChannelRead and processHeader require.
        if(channel.readWithTimeout(24, timeoutMillis, channelHandler) !=
                                     Channel.ReadResult.SUCCESS) {
            ec = -1;
        }

        return ec;
    }

    public Channel getChannel() {
        return channel;
    }

    private void onChannelRead(Channel.ReadResult status,
                               Channel.ReadCallback.ReadInfo info,
                               ByteBuffer buffer) {
        // Counts start at zero on each callback; branches that need more data or know the message
        // size overwrite them.
        info.bytesTotal = 0;
        info.bytesRead  = 0;
         
        if(status != Channel.ReadResult.SUCCESS) {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Failed to read on channel status: " +
                          status);
            }
            // Reported only if no outcome was given yet, so a failed read after completion stays
            // silent.
            if(state != NegotiationState.COMPLETE) {
                state = NegotiationState.COMPLETE;
                listener.onNegotiationStatus(NegotiationStatus.IO_ERROR,
                                             this, featureSet);
            }
            info.bytesTotal = 0;
            info.bytesRead  = 0;
            return;
        }

        if(!awaitingVersion) {
            handleV1Message(info, buffer);
            return;
        }
         
        if(buffer.remaining() >= 2) {
            short majorVersion = ByteCodec.unsignedByteToShort(buffer.get());
            short minorVersion = ByteCodec.unsignedByteToShort(buffer.get());
            buffer.rewind();
            if(majorVersion >= 1) {
                // V1 server.
                if(state == NegotiationState.ALIVE_WAIT) {
                    state = NegotiationState.CONNECTGRANT_WAIT;
                }
                awaitingVersion = false;
                featureSet.setSessionInfo(new ShortQuad(majorVersion, minorVersion, 0, 0));
                handleV1Message(info, buffer);
                return;
            }
        }
         
        // assume V0 server
        if(buffer.remaining() < 24) {
            logger.warning("Bad message!");
            return;
        }

        int v0qt = buffer.getInt();
        // put the int back because we now know this is v0.
        buffer.rewind();

        switch(v0qt) {
        // A connect ask is only logged; state and counts stay unchanged.
        case 951: // connect ask
            logger.warning("CONNECTASK");
            break;
        // The grant counts only while waiting for it; decode errors are logged and the grant still
        // completes with SUCCESS.
        case 952: // connect grant, V0 handshake
            if(state == NegotiationState.CONNECTGRANT_WAIT) {
                BerInput decoder    = new BerInput(buffer);
                LegacyConnectMessage grantMessage = new LegacyConnectMessage();
        
                try {
                    grantMessage.decode(decoder);
                } catch(IOException e) {
                    logger.log(Level.SEVERE,e.getMessage(),e);
                }

                state = NegotiationState.COMPLETE;
                listener.onNegotiationStatus(NegotiationStatus.SUCCESS, this,
                                             featureSet);
            }
            break;
        case 984: // long header
            processHeader(info, buffer);
            break;
        // Any other leading packet type ends the negotiation.
        default:
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(NegotiationStatus.NEGOTIATION_ERROR,
                                         this, featureSet);
            break;
        }
    }

    /**
     * Handles a V0 long header. Returns 0, or -1 for a wrong packet type, -2 for a total size
     * under 24, -3 for a decode failure, -4 when the V1 connect request fails and -5 when the V0
     * one fails. Every negative code is reported to the listener before returning.
     */
    private int processHeader(Channel.ReadCallback.ReadInfo info,
                              ByteBuffer buffer) {
        int ec = 0;
        if(buffer.remaining() >= 24) {
            // contains the message
            long remotePacketType = ByteCodec.unsignedIntToLong(buffer.getInt());
            if(remotePacketType != 984L) {
                if(logger.isLoggable(Level.FINE)) {
                    logger.fine("Received invalid packettype : " +
                              remotePacketType);
                }
                state = NegotiationState.COMPLETE;
                listener.onNegotiationStatus(
                        NegotiationStatus.NEGOTIATION_ERROR, this, featureSet);
                ec = -1;

                return ec;
            }

            // The total size covers the header, so anything under 24 bytes can't be a valid
            // packet.
            int remoteTotalSize = buffer.getInt();
            // rewind so that the header can be decoded from the start.
            buffer.rewind();
            if(remoteTotalSize < 24) {
                if(logger.isLoggable(Level.FINE)) {
                    logger.fine("Received bad v0 packet: " + remoteTotalSize);
                }
                    state = NegotiationState.COMPLETE;
                    listener.onNegotiationStatus(
                        NegotiationStatus.NEGOTIATION_ERROR, this, featureSet);
                    ec = -2; // BAD V0;
                     
                    return ec;
            }
            
            // Decodes only once the whole packet is buffered; otherwise info.bytesRead is set to
            // its total size.
            if(buffer.remaining() >= remoteTotalSize) {
                // now we have it all. 
                BerInput decoder = new BerInput(buffer);
                ChannelCounters header = new ChannelCounters();
        
                try {
                    header.decode(decoder);
                } catch(IOException e) {
                    if(logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Failed to sream in header",
                                   e);
                    }
                    state = NegotiationState.COMPLETE;
                    listener.onNegotiationStatus(
                        NegotiationStatus.NEGOTIATION_ERROR, this, featureSet);
                    ec = -3; // could not stream in;
                     
                    return ec;
                }

                long tag = header.getTag();
                // the upper 16 bits mark a version tag, the lower 16 bits hold
                // the major and minor version
                if(tag != 0 && ((tag & 0xffff0000L) == 0xBBBB0000L)) {
                    short majorVersion = (short) ((tag >> 8) & 0xff);
                    short minorVersion = (short) (tag & 0xff);
                    if(majorVersion >= 1) {
                        awaitingVersion = false;
                        featureSet.setSessionInfo(
                              new ShortQuad(majorVersion, minorVersion, 0, 0));
                        // The V1 connect request goes out before the same buffer is passed on to
                        // handleV1Message below.
                        ec = sendConnectRequestV1();
                        if(ec != 0) {
                            ec = -4;
                             
                            return ec;
                        }
                        info.bytesTotal = remoteTotalSize;
                        info.bytesRead  = 20;
                    } else {
                        // don't do anything - keep on reading
                        awaitingVersion = true;
                    }
                }

                if(awaitingVersion) {
                    // nothing has changed. Time for the old handshake.
                    info.bytesTotal = remoteTotalSize;
                    info.bytesRead  = 24 ;
                    // Set before sending so that the V0 connect grant is accepted by
                    // onChannelRead.
                    state = NegotiationState.CONNECTGRANT_WAIT;
                    ec = sendConnectRequestV0();
                    if(ec != 0) {
                        ec =-5; //could not send connect message
                         
                        return ec;
                    }
                } else {
                    handleV1Message(info, buffer);
                    return ec;
                }

                return ec;
            } else {
                info.bytesRead  = remoteTotalSize;
            }
        } else {
            // Fewer than 24 bytes: ask for a full V0 header.
            info.bytesRead  = 24;
        }

        return ec;
    }
    
    /**
     * Parses one V1 message. A 952 connect grant completes negotiation and merges the peer's
     * features; a 984 long header triggers a V1 connect request; any other type fails negotiation.
     * If the body is not yet buffered, it asks for prolog.getByteLength() bytes instead.
     */
    private void handleV1Message(Channel.ReadCallback.ReadInfo info,
                                 ByteBuffer buffer) {
        logger.log(Level.FINE, "ApiClientSessionNegotiator::handleV1Message");
        ProtocolMessage prolog = readV1Header(info, buffer);
        if(prolog == null) {
            return;
        }
        // The prolog's timestamp value serves as the body length here and also bounds the slice
        // decoded below.
        if(buffer.remaining() >= prolog.getTimestamp()) {
            switch(prolog.getHeaderFlags()) {
                case 952: { // connect grant

                    info.bytesTotal = (int) prolog.getByteLength();
                    info.bytesRead  = 0;
                    logger.fine("session negotiation completed successfully");

                    state = NegotiationState.COMPLETE;
                    // The slice covers the body bytes from the current position. It wraps the
                    // backing array directly, so the buffer must be array-backed.
                    ByteBuffer slice =
                        ByteBuffer.wrap(buffer.array(),buffer.position(),
                                        (int)prolog.getTimestamp());
                    BerInput decoder = new BerInput(slice);
                    TimestampedPayload grantMessage = new TimestampedPayload();
                    try {
                        grantMessage.decode(decoder, prolog);
                    } catch (IOException e) {
                        logger.severe("Failed to decode the CONNECT GRANT DATA msg");
                    }
                    // The literal text null is logged when the grant carried no payload;
                    // featureSet is then left unchanged.
                    String featuresReturned = "null";
                    if(grantMessage.getPayload() != null) {
                        featuresReturned = new String(grantMessage.getPayload());
                        addFeatures(featureSet, featuresReturned);
                    }
                    logger.finer("Feature string returned from peer: \n" +
                          featuresReturned);
                     
                    listener.onNegotiationStatus(NegotiationStatus.SUCCESS, this,
                                             featureSet);
                    } break;
                case 984: { // long header
                    // On failure the listener has already been told, so nothing else is done.
                    if(sendConnectRequestV1() != 0) {
                        return;
                    }
                    info.bytesTotal = (int) prolog.getByteLength();
                    info.bytesRead  = 20;
                    } break;
                default:
                    if(logger.isLoggable(Level.FINE)) {
                        logger.fine(
                              "Received Unsupported message: " +prolog.getHeaderFlags());
                    }
                    state = NegotiationState.COMPLETE;
                    listener.onNegotiationStatus(
                            NegotiationStatus.NEGOTIATION_ERROR, this,
                            featureSet);
                    
             return;
          }
       } else {
          info.bytesRead = (int) prolog.getByteLength();
       }
    }

    /**
     * Splits the peer's text into CRLF-separated lines, each expected as key:value, trims both
     * parts and adds them as headers. Lines with no colon or more than one, or with an empty part,
     * are logged and skipped. Since split drops trailing empty strings, k: counts as a missing
     * separator. For example, a: 1\r\nb:2:3 adds only a=1.
     */
    void addFeatures(ConnectionOptions fs, String featureString) {
        String[] featureList = featureString.split("\r\n");
        for (String featureH : featureList) {
            String[] fields = featureH.split(":");
            // each feature is expected as a single key:value pair
            if (fields.length != 2) {
                logger.log(Level.WARNING, "Illegal number of separators." +
                  " Could not parse feature " + featureH + "\n in "
                  + featureString);
                continue;
            }
            String key = fields[0].trim();
            String val = fields[1].trim();
            if (key.equals("") || val.equals("")) {
                logger.log(Level.WARNING, "Empty key or value." +
                           " Could not parse feature " + featureH + "\n in "
                              + featureString);
                continue;
            }
            fs.addHeader(key, val);
        }
    }
    
    /**
     * Returns the prolog, or null when more bytes are needed or decoding failed; on failure the
     * listener has already received NEGOTIATION_ERROR.
     */
    private ProtocolMessage readV1Header(Channel.ReadCallback.ReadInfo info,
                                    ByteBuffer buffer) {
       
        ProtocolMessage prolog = null;
        // 20 bytes are needed for the main header; a shorter buffer asks for exactly that.
        if(buffer.remaining() >= 20) {
            // read the main header
            BerInput decoder = new BerInput(buffer);
            MessageHeader2 mainhdr = new MessageHeader2();
            try {
                mainhdr.readFrom(decoder);
            } catch(IOException e) {
                logger.log(Level.FINE, "could not stream in v1 header: " , e);
                state = NegotiationState.COMPLETE;
                listener.onNegotiationStatus(
                        NegotiationStatus.NEGOTIATION_ERROR, this, featureSet);
                 return null;
            }
            buffer.rewind();
            // The main header supplies the prolog length in 4-byte words, e.g. 6 words need 24
            // bytes; if they aren't all buffered, that count is requested.
            if(buffer.remaining() >= (mainhdr.getHeaderWords()*4)) {
               // contains the message
            	prolog = new ProtocolMessage();
                try {
                    prolog.read(decoder);
                } catch(IOException e) {
                    logger.log(Level.FINE, "could not stream in prolog", e);
                      state = NegotiationState.COMPLETE;
                      listener.onNegotiationStatus(
                            NegotiationStatus.NEGOTIATION_ERROR, this, featureSet);
                       return null;
                }
            } else {
                info.bytesRead   = mainhdr.getHeaderWords()*4;
            }
        } else {
            info.bytesRead   = 20;
        }
        
        return prolog;
    }

    /**
     * Takes the text before '@' in the runtime MXBean name (commonly pid@host), e.g. 4321@box
     * gives 4321. Returns 0 and logs a warning when there is no '@', the text isn't a number, or
     * the lookup throws.
     */
    private int getProcessId() {
        int processId = 0;
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            int idx = name.indexOf('@');
            if (idx != -1) {
                String pid = name.substring(0, idx);
                try {
                    processId = Integer.parseInt(pid);
                } catch (NumberFormatException e) {
                    // fall through
                }
            }
            if (processId == 0) logger.warning("Cannot get pid from " + name);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot get pid", e);
        }
        return processId;
    }

    /**
     * Builds and writes the V1 connect request: a 951 message header carrying the version string,
     * followed by a timestamped payload with the process id, the endpoint and featureString.
     * Returns 0 on success, -1 if encoding fails, -2 if streaming fails and -3 if the write fails,
     * reporting each failure to the listener first.
     */
    private int sendConnectRequestV1() {
        ProtocolMessage msgHdr = new ProtocolMessage();
        msgHdr.setMessageType(
              951);
        msgHdr.setTimestamp(9L);
      
        ByteBuffer payload = null;

        byte br[] = null;
        try {
            br = encodeVersion(version);
        } catch (UnsupportedEncodingException e1) {
            assert false;
            logger.log(Level.FINE, "Internal error encoding version", e1);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                NegotiationStatus.INTERNAL_ERROR, this, featureSet);
            return -1;
        }
        // The length in 4-byte words is exact because encodeVersion pads to a multiple of 4.
        BinaryElement s = new BinaryElement(3,br,br.length/4);
        // add version string
        msgHdr.addField(s);
        TimestampedPayload connectRequest = new TimestampedPayload();
        connectRequest.setServerTicks(getProcessId());
        connectRequest.setClockTicks(1L);
        connectRequest.setLocalTicks(featureSet.getEndpoint());
        try {
            connectRequest.setPayloadString(featureString);
        } catch (UnsupportedEncodingException e) {
            assert false; // internal problem
            logger.log(Level.FINE, "Internal error encoding feature string", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                NegotiationStatus.INTERNAL_ERROR, this, featureSet);
            return -1;
        }
        // The payload's encoded length goes into the header before the header is streamed out
        // ahead of it.
        msgHdr.setSequenceNumber(connectRequest.getEncodedLength());
      
        // stream out the message to be sent.
        ChunkedByteOutput streamOut = new ChunkedByteOutput();
        try {
            msgHdr.writeTo(streamOut);
            connectRequest.encode(streamOut);
        } catch (IOException e) {
            logger.log(Level.FINE, "failed to streamout message", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                        NegotiationStatus.INTERNAL_ERROR, this, featureSet);
            return -2;
        }

        ByteBuffer sendBuffers[] = streamOut.toBuffers();
        if(channel.write(sendBuffers, null) !=
                                     Channel.WriteResult.SUCCESS) {
            logger.fine("Failed to write on channel");
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                        NegotiationStatus.IO_ERROR, this, featureSet);
            return -3;
        }
      
        return 0;
    }

    /**
     * Builds and writes the legacy V0 connect request with endpoint, port, version string, process
     * id and mode; return codes match sendConnectRequestV1.
     */
    private int sendConnectRequestV0() {
        ChannelCounters msgHdr = new ChannelCounters();
        msgHdr.setType(951L);
        msgHdr.setTotalSize(msgHdr.getHeaderSize() + 28);
      
        LegacyConnectMessage msgBody = new LegacyConnectMessage(msgHdr);
        msgBody.setEndpoint(featureSet.getEndpoint());
        msgBody.setPort(featureSet.getPort());
      
        ByteBuffer payload = null;

        byte br[] = null;
	try {
            br = encodeVersion(version);
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.FINE, "Internal error encoding version", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                NegotiationStatus.INTERNAL_ERROR, this, featureSet);
            return -1;
        }
        msgBody.setVersionString(br);
      
        state = NegotiationState.CONNECTGRANT_WAIT;
      
        msgBody.setProcessId(getProcessId());
        msgBody.setMode(1);
        // stream out the message to be sent.
        ChunkedByteOutput streamOut = new ChunkedByteOutput();
        try {
            msgBody.encode(streamOut);
        } catch (IOException e) {
            logger.log(Level.FINE, "failed to streamout message", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                        NegotiationStatus.INTERNAL_ERROR, this, featureSet);
            return -2;
        }
        
        ByteBuffer sendBuffers[] = streamOut.toBuffers();
        if(channel.write(sendBuffers, null) !=
                                    Channel.WriteResult.SUCCESS) {
            logger.fine("Failed to write on channel");
            state = NegotiationState.COMPLETE;
            listener.onNegotiationStatus(
                        NegotiationStatus.IO_ERROR, this, featureSet);
            return -3;
        }
      
        return 0;
    }
    
    // "Version a.b.c.d" null-terminated and padded with nulls to a multiple of 4 bytes
    private byte[] encodeVersion(ShortQuad version) throws
                                             UnsupportedEncodingException {
        StringBuilder buff = new StringBuilder();
        buff.append("Version "); buff.append(version.getMajor());
        buff.append("."); buff.append(version.getMinor());
        buff.append("."); buff.append(version.getPatch());
        buff.append("."); buff.append(version.getBuild());
        buff.append('\0');
        int len = buff.length();
        int pad = (((len & 3) != 0)? (4 - (len & 3)):0);
        for(int i=0; i<pad; ++i) {
            buff.append('\0');
        }
        return buff.toString().getBytes("US-ASCII");
    }

}
