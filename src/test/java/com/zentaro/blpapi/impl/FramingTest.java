/*
 * Tests framing on the wire: cases write headers, options or bodies into a ChunkedByteOutput, join
 * the chunks into one ByteBuffer, and read them back through BerInput-based readers to compare
 * fields, offsets and lengths. Other cases check a time-of-day field's encoding and a field
 * header's data length. They also check that reusing a message header drops its extended header,
 * and that an inactivity tick running after the session is closed schedules nothing.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.Datetime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class FramingTest {

    /**
     * Sums the remaining bytes first to size one buffer, then copies duplicates so the input
     * buffers keep their positions. The result is flipped and ready to read.
     */
    private static ByteBuffer join(ByteBuffer[] buffers) {
        int size = 0;
        for (ByteBuffer b : buffers) {
            size += b.remaining();
        }
        ByteBuffer all = ByteBuffer.allocate(size);
        for (ByteBuffer b : buffers) {
            all.put(b.duplicate());
        }
        all.flip();
        return all;
    }

    @Test
    public void framedMessageWithOptionsAndPayloadReadsBack() throws Exception {
        byte[] payload = {1, 2, 3, 4, 5, 6, 7};
        ProtocolMessage sent = new ProtocolMessage(1214, 65794L);
        sent.setEncodedValue(0xFFFFFFF0L);
        // The value set here comes back from getTimestamp and is used below as the payload length
        // to read.
        sent.setSequenceNumber(payload.length);
        sent.setType(EncodingType.BER);
        sent.setFlags((short) 1);
        sent.addField(new CountOption(5000));
        sent.addField(new BinaryElement(9, "UA\0\0".getBytes("US-ASCII"), 1));

        ChunkedByteOutput out = new ChunkedByteOutput();
        sent.writeTo(out);
        out.write(payload);
        // Writes getElementCount zero bytes after the payload. The remaining % 4 check below
        // expects the frame to end on a four-byte boundary.
        out.write(new byte[sent.getElementCount()]);
        ByteBuffer wire = join(out.toBuffers());

        assertEquals(1, wire.get(0));
        // The int at byte offset 4 must equal the whole frame size: header, payload and padding
        // together.
        assertEquals(wire.remaining(), wire.getInt(4));
        assertEquals(0, wire.remaining() % 4);

        BerInput in = new BerInput(wire);
        ProtocolMessage received = new ProtocolMessage();
        received.read(in);
        assertEquals(1214, received.getHeaderFlags());
        assertEquals(65794L, received.getLength());
        assertEquals(0xFFFFFFF0L, received.getEncodedValue());
        assertEquals(payload.length, received.getTimestamp());
        assertEquals(EncodingType.BER, received.getType());
        // Flags were set to 1 on the sent message and come back as isCompressed.
        assertTrue(received.isCompressed());
        assertEquals(wire.limit(), received.getByteLength());

        Iterator<TypedIdentifier> fields = received.getFields();
        BinaryElement count = (BinaryElement) fields.next();
        // The CountOption is read back as a plain BinaryElement of type 2 whose payload is the int
        // 5000.
        assertEquals(2, count.type());
        assertEquals(5000, ByteBuffer.wrap(count.getPayload()).getInt());
        assertArrayEquals("UA\0\0".getBytes("US-ASCII"), received.findByType(9).getPayload());

        // After read, the buffer sits right after the header words, so the next bytes read are the
        // payload.
        assertEquals(received.getWordLength() * 4, wire.position());
        byte[] body = new byte[(int) received.getTimestamp()];
        wire.get(body);
        assertArrayEquals(payload, body);
    }

    @Test
    public void connectGrantBodyReadsBackItsFeatures() throws Exception {
        String features = "APIPLUS_SUPPORTED:1\r\nALIVE_REQUEST_SUPPORTED:1\r\n";
        TimestampedPayload grant = new TimestampedPayload();
        grant.setLocalTicks(ProcessType.CONSUMER);
        grant.setPayloadString(features);
        ProtocolMessage prolog = new ProtocolMessage();
        prolog.setMessageType(952);
        prolog.setSequenceNumber(grant.getEncodedLength());

        ChunkedByteOutput out = new ChunkedByteOutput();
        prolog.writeTo(out);
        grant.encode(out);
        ByteBuffer wire = join(out.toBuffers());
        assertEquals(wire.remaining(), wire.getInt(4));

        BerInput in = new BerInput(wire);
        MessageHeader2 main = new MessageHeader2();
        main.readFrom(in);
        // BerInput reads through this same buffer, so rewinding wire lets ProtocolMessage read the
        // header again from byte 0.
        wire.rewind();
        ProtocolMessage received = new ProtocolMessage();
        received.read(in);
        // Both header readers must agree on the header size in four-byte words.
        assertEquals(main.getHeaderWords() * 4, wire.position());
        assertEquals(952, received.getHeaderFlags());
        TimestampedPayload decoded = new TimestampedPayload();
        decoded.decode(in, received);
        assertEquals(features, new String(decoded.getPayload(), "US-ASCII"));
    }

    @Test
    public void connectRequestCarriesServerTicksInTheirOwnWord() throws Exception {
        TimestampedPayload request = new TimestampedPayload();
        request.setServerTicks(4321);
        ChunkedByteOutput out = new ChunkedByteOutput();
        request.encode(out);
        ByteBuffer wire = join(out.toBuffers());
        // The word at byte 8 is 0, and the server ticks take the next four-byte word at offset 12.
        assertEquals(0, wire.getInt(8));
        assertEquals(4321, wire.getInt(12));
    }

    @Test
    public void publishedTimeFieldReadsBackAsATimeOfDay() throws Exception {
        ElementDefinition definition = ElementDefinition.complexElement("tick", 0,
                SchemaTypeImpl.createSequence("Tick", ElementDefinition.timeElement("LAST_TIME", 7,
                        ElementDefinition.Occurrence.Optional)));
        ElementImpl sent = ElementFactory.createElement(definition, false);
        sent.setElement("LAST_TIME", new Datetime(1, 2, 3, 0));
        ElementEncoder encoder = new ElementEncoder();
        encoder.encodeElement((ElementImpl) sent.getElement("LAST_TIME"));
        ByteBuffer wire = join(encoder.getBuffer().toBuffers());

        ElementImpl received = ElementFactory.createElement(definition, false);
        SubscriptionDataIterator.decodeField((ElementImpl) received.getElement("LAST_TIME"),
                new WireValueReader(new BerInput(wire), wire.limit(), wire.limit()), 1);
        Datetime time = received.getElementAsDatetime("LAST_TIME");
        // Sums the decoded fields into seconds: 3723 is 1*3600 + 2*60 + 3, so the decoded time
        // must be one hour, two minutes and three seconds.
        assertEquals(3723, time.hour() * 3600 + time.minute() * 60 + time.second());
    }

    @Test
    public void fieldHeaderFor508BytesReadsBack() throws Exception {
        ChunkedByteOutput out = new ChunkedByteOutput();
        new FieldInfo().writeFieldHeader(out, (byte) 13, 7, 508);
        FieldInfo read = new FieldInfo();
        read.read(new BerInput(join(out.toBuffers())));
        // The length passed to writeFieldHeader must come back unchanged from read.
        assertEquals(508, read.getDataLength());
    }

    @Test
    public void reusedMessageHeaderDropsOldExtendedHeader() throws Exception {
        FrameHeaders.MessageHeader header = new FrameHeaders.MessageHeader();
        header.populate(1, 2, 3, 10, 0, 0, new FrameHeaders.ExtendedHeader(
                FrameHeaders.FieldFlag.E2_FIELD_SEQNO.value()));
        // Repopulating with a null extended header must clear the one set above, leaving a plain
        // 16-byte header.
        header.populate(1, 2, 3, 10, 0, 0, null);
        ChunkedByteOutput out = new ChunkedByteOutput();
        header.write(out);
        assertEquals(16, out.size());
    }

    @Test
    public void inactivityTickAfterCloseSchedulesNothing() throws Exception {
        final List<Callable<Void>> scheduled = new ArrayList<Callable<Void>>();
        // One handler fakes both Channel and EventDispatcher. Schedule calls are recorded with
        // their Callable from args[1] and return a dummy handle. ReadResult methods return
        // SUCCESS, long methods return 0, and everything else returns null.
        InvocationHandler fake = new InvocationHandler() {
            @SuppressWarnings("unchecked")
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("schedule")) {
                    scheduled.add((Callable<Void>) args[1]);
                    return new Object();
                }
                if (method.getReturnType() == Channel.ReadResult.class) {
                    return Channel.ReadResult.SUCCESS;
                }
                if (method.getReturnType() == long.class) {
                    return 0L;
                }
                return null;
            }
        };
        ClassLoader loader = getClass().getClassLoader();
        Channel channel = (Channel) Proxy.newProxyInstance(loader, new Class<?>[] { Channel.class }, fake);
        EventDispatcher timers = (EventDispatcher) Proxy.newProxyInstance(loader,
                new Class<?>[] { EventDispatcher.class }, fake);
        Value session = new Value(channel, timers, new Value.ApiSessionOptions(), new ConnectionOptions()) {
            protected void onMessage(Channel.ReadResult result, ProtocolMessage message, ByteBuffer payload) {
            }
        };
        session.start();
        // start scheduled one tick, which is held back so it can be run by hand after the session
        // is closed.
        Callable<Void> tick = scheduled.remove(0);
        session.size();
        // The tick that fired just before the close runs after it.
        tick.call();
        // No new schedule call may have been recorded when the late tick ran.
        assertTrue(scheduled.isEmpty());
    }
}
