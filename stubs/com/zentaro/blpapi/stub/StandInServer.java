/*
 * Stand-in for the market-data server, for tests on this machine only: the real server cannot be
 * had here. It speaks the handshake and keep-alive part of the protocol with the library's own
 * header and codec classes, so both sides share one layout. Later issues add its services.
 *
 * Start: java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.StandInServer <port>
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.ChannelCounters;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.TimestampedPayload;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class StandInServer implements Runnable {
    static final int ALIVE = 984;
    static final int CONNECT_ASK = 951;
    static final int CONNECT_GRANT = 952;
    static final int ALIVE_REQUEST = 1280;
    static final int ALIVE_RESPONSE = 1281;
    /** 0xBBBBmmnn: the server speaks protocol major 1, minor 0. */
    static final long VERSION_TAG = 0xBBBB0100L;
    static final String FEATURES = "APIPLUS_SUPPORTED:1\r\nALIVE_REQUEST_SUPPORTED:1\r\n";

    private final ServerSocket server;
    private volatile int aliveRequests;

    public StandInServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Keep-alive requests answered so far, over all connections. */
    public int getAliveRequests() {
        return aliveRequests;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "stand-in " + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // The server speaks first: a bare 24-byte ALIVE whose last word carries the version tag.
            ChannelCounters alive = new ChannelCounters();
            alive.setType(ALIVE);
            alive.setEndTime(VERSION_TAG);
            ChunkedByteOutput aliveOut = new ChunkedByteOutput();
            alive.writeTo(aliveOut);
            send(out, aliveOut);

            while (true) {
                byte[] packet = readPacket(in);
                if (packet[0] != 1) {
                    // not a V1 message (a bare keep-alive header): nothing to answer
                    continue;
                }
                ProtocolMessage msg = new ProtocolMessage();
                BerInput reader = new BerInput(ByteBuffer.wrap(packet));
                msg.read(reader);
                switch (msg.getHeaderFlags()) {
                case CONNECT_ASK:
                    grant(out);
                    break;
                case ALIVE_REQUEST:
                    // Sent back as it came, same request id and options, only the type changed.
                    aliveRequests++;
                    msg.setMessageType(ALIVE_RESPONSE);
                    ChunkedByteOutput reply = new ChunkedByteOutput();
                    msg.writeTo(reply);
                    send(out, reply);
                    break;
                default:
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void grant(OutputStream out) throws IOException {
        TimestampedPayload body = new TimestampedPayload();
        body.setPayloadString(FEATURES);
        ProtocolMessage header = new ProtocolMessage();
        header.setMessageType(CONNECT_GRANT);
        // the payload length: the body, padding not counted
        header.setSequenceNumber(body.getEncodedLength());
        ChunkedByteOutput grantOut = new ChunkedByteOutput();
        header.writeTo(grantOut);
        body.encode(grantOut);
        send(out, grantOut);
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

    private static void send(OutputStream out, ChunkedByteOutput data) throws IOException {
        for (ByteBuffer b : data.toBuffers()) {
            out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
        }
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server listening on localhost:" + s.getPort());
        s.run();
    }
}
