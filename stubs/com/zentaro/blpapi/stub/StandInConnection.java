/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. It speaks the protocol with the library's own header and codec
 * classes, so both sides share one layout.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.ChannelCounters;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.EncodingType;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.TimestampedPayload;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One client connection: the handshake, keep-alive, and every other message handed to the
 * MessageHandler the server holds for its type and service code. Messages nobody handles are
 * dropped.
 */
public class StandInConnection implements Runnable {
    public static final int ALIVE = 984;
    public static final int CONNECT_ASK = 951;
    public static final int CONNECT_GRANT = 952;
    public static final int REQUEST = 1214;
    public static final int RESPONSE = 1215;
    public static final int ALIVE_REQUEST = 1280;
    public static final int ALIVE_RESPONSE = 1281;
    /** 0xBBBBmmnn: the server speaks protocol major 1, minor 0. */
    static final long VERSION_TAG = 0xBBBB0100L;
    static final String FEATURES = "APIPLUS_SUPPORTED:1\r\nALIVE_REQUEST_SUPPORTED:1\r\n";

    private final StandInServer server;
    private final Socket socket;
    private OutputStream out;

    StandInConnection(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public StandInServer getServer() {
        return server;
    }

    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();

            // The server speaks first: a bare 24-byte ALIVE whose last word carries the version tag.
            ChannelCounters alive = new ChannelCounters();
            alive.setType(ALIVE);
            alive.setEndTime(VERSION_TAG);
            ChunkedByteOutput aliveOut = new ChunkedByteOutput();
            alive.writeTo(aliveOut);
            write(BerCodec.toBytes(aliveOut));

            while (true) {
                byte[] packet = readPacket(in);
                if (packet[0] != 1) {
                    // not a V1 message (a bare keep-alive header): nothing to answer
                    continue;
                }
                ProtocolMessage message = new ProtocolMessage();
                message.read(new BerInput(ByteBuffer.wrap(packet)));
                int start = message.getWordLength() * 4;
                byte[] payload = Arrays.copyOfRange(packet, start,
                        start + (int) message.getTimestamp());
                dispatch(message, payload);
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void dispatch(ProtocolMessage message, byte[] payload) throws IOException {
        switch (message.getHeaderFlags()) {
        case CONNECT_ASK:
            // The client's negotiator reads the grant from the start of a fresh buffer, so it is
            // sent only now, after the ask.
            TimestampedPayload grant = new TimestampedPayload();
            grant.setPayloadString(FEATURES);
            ChunkedByteOutput body = new ChunkedByteOutput();
            grant.encode(body);
            send(new ProtocolMessage(CONNECT_GRANT, 0), BerCodec.toBytes(body));
            break;
        case ALIVE_REQUEST:
            // Sent back as it came, same request id and options, only the type changed.
            server.countAliveRequest();
            message.setMessageType(ALIVE_RESPONSE);
            send(message, payload);
            break;
        default:
            MessageHandler handler = server.findHandler(message.getHeaderFlags(),
                    message.getLength());
            if (handler != null) {
                handler.handle(this, message, payload);
            }
            break;
        }
    }

    /**
     * Answers a message: the same request id and service code, a BER payload, and the partial
     * flag when more answers follow.
     */
    public void reply(ProtocolMessage request, int messageType, Resettable body, boolean partial)
            throws IOException {
        ProtocolMessage header = new ProtocolMessage(messageType, request.getLength());
        header.setEncodedValue(request.getEncodedValue());
        header.setType(EncodingType.BER);
        header.setFlags((short) (partial ? 1 : 0));
        send(header, BerCodec.encode(body));
    }

    /**
     * Sends one message: the header with the payload length set, the payload, and the zero
     * padding to a word boundary that the header's total length counts.
     */
    public void send(ProtocolMessage header, byte[] payload) throws IOException {
        header.setSequenceNumber(payload.length);
        ChunkedByteOutput message = new ChunkedByteOutput();
        header.writeTo(message);
        message.write(payload);
        message.write(new byte[header.getElementCount()]);
        write(BerCodec.toBytes(message));
    }

    private synchronized void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** One V1 message: byte 0 is the version, bytes 4-7 the total length from the first byte. */
    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] prolog = new byte[8];
        in.readFully(prolog);
        int total = ByteBuffer.wrap(prolog).getInt(4);
        byte[] packet = new byte[Math.max(total, 8)];
        System.arraycopy(prolog, 0, packet, 0, 8);
        in.readFully(packet, 8, packet.length - 8);
        return packet;
    }
}
