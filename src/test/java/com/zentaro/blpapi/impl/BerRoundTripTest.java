/*
 * Round-trip tests: each value is BER-encoded through encoded, decoded with SchemaEncodeHelper
 * into a fresh object, then compared with equals or by re-encoded bytes. The cases cover a
 * protocol attribute set, a nested element tree with an optional array and a choice, and a
 * nullable sequence decoded twice into one target. They also cover a token request holding two
 * choices, and char array values passed to a sizer.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zentaro.blpapi.impl.ElementDefinition.Occurrence;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Values encoded with BerEncodeHelper and decoded with SchemaEncodeHelper come back equal.
 */
public class BerRoundTripTest {

    /**
     * Flattens the chunked output into one buffer sized from out.size(), flips it for reading,
     * checks the framing bytes and wraps it in a new BerInput. Each call encodes afresh, so a test
     * that needs two inputs calls it twice.
     */
    private static BerInput encoded(Resettable value) throws Exception {
        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, value);
        ByteBuffer all = ByteBuffer.allocate(out.size());
        for (ByteBuffer b : out.toBuffers()) {
            all.put(b);
        }
        all.flip();
        // Constructed values use the indefinite form: SEQUENCE tag, 0x80, content, 00 00.
        assertEquals(0x30, all.get(0) & 0xFF);
        assertEquals(0x80, all.get(1) & 0xFF);
        assertEquals(0, all.get(all.limit() - 1));
        return new BerInput(all);
    }

    @Test
    public void protocolAttributeSetRoundTrips() throws Exception {
        ResubscriptionInfo sent = new ResubscriptionInfo();
        sent.setResolveRequired(true);
        ResubscriptionEntry entry = new ResubscriptionEntry();
        // 0x123456789 needs more than 32 bits, so the handle survives only if it is carried as a
        // 64-bit value.
        entry.setSubscriptionHandle(0x123456789L);
        entry.setTopic("//blp/mktdata/ticker/IBM US Equity");
        sent.getResubscriptionList().add(entry);

        ResubscriptionInfo received = new ResubscriptionInfo();
        // Checking inequality first shows that the later equality comes from decoding, not from
        // two default objects.
        assertNotEquals(sent, received);
        SchemaEncodeHelper.encode(encoded(sent), received);
        assertEquals(sent, received);
    }

    private static ElementDefinition treeDefinition() {
        SchemaTypeImpl side = SchemaTypeImpl.createChoice("Side",
                ElementDefinition.int32Element("bid", 0, Occurrence.Optional),
                ElementDefinition.stringElement("venue", 1, Occurrence.Optional));
        SchemaTypeImpl order = SchemaTypeImpl.createSequence("Order",
                ElementDefinition.stringElement("security", 0),
                ElementDefinition.int64Element("quantity", 1, Occurrence.Optional),
                ElementDefinition.float64Element("price", 2, Occurrence.Optional),
                ElementDefinition.booleanElement("urgent", 3, Occurrence.Optional),
                ElementDefinition.stringElement("tags", 4, Occurrence.OptionalArray),
                ElementDefinition.complexElement("side", 5, side, Occurrence.Optional));
        return ElementDefinition.complexElement("order", 0, order);
    }

    @Test
    public void elementTreeRoundTrips() throws Exception {
        ElementImpl sent = ElementFactory.createElement(treeDefinition(), false);
        sent.setElement("security", "IBM US Equity");
        // 5000000000 is above Integer.MAX_VALUE (2147483647), and -12.25 is negative and
        // fractional, so both the int64 and float64 paths are exercised beyond easy values.
        sent.setElement("quantity", 5000000000L);
        sent.setElement("price", -12.25);
        sent.setElement("urgent", true);
        sent.getElement("tags").appendValue("a");
        sent.getElement("tags").appendValue("b");
        sent.getElement("side").setChoice("venue").setValue("XNYS");

        ElementImpl received = ElementFactory.createElement(treeDefinition(), false);
        assertNotEquals(sent, received);
        SchemaEncodeHelper.encode(encoded((Resettable) sent), (Resettable) received);
        assertEquals(sent, received);
        // Also checks that the choice decoded with venue as its selected alternative.
        assertEquals("XNYS", received.getElement("side").getChoice().getValueAsString());
    }

    @Test
    public void nullableSequenceDecodesAgainAfterReset() throws Exception {
        ElementDefinition def = ElementDefinition.complexElement("order", 0,
                SchemaTypeImpl.createSequence("Order",
                        ElementDefinition.int64Element("quantity", 0, Occurrence.Optional)),
                Occurrence.Optional);
        ElementImpl sent = ElementFactory.createElement(def, false);
        sent.setElement("quantity", 7L);
        ElementImpl received = ElementFactory.createElement(def, false);
        SchemaEncodeHelper.encode(encoded((Resettable) sent), (Resettable) received);
        // The second decode targets an element the first decode already filled, and it must still
        // end equal to sent.
        SchemaEncodeHelper.encode(encoded((Resettable) sent), (Resettable) received);
        assertEquals(sent, received);
    }

    @Test
    public void tokenRequestKeepsItsUserAndAppInfo() throws Exception {
        TokenRequest sent = new TokenRequest();
        sent.setIpAddress("10.1.2.3");
        SessionInfoChoice user = new SessionInfoChoice();
        user.selectLogonInfo();
        user.getLogonInfo().setUserName("jdoe");
        sent.setUserInfo(user);
        AuthenticationChoice app = new AuthenticationChoice();
        app.selectAppNameAndKey();
        app.getAppNameAndKey().setValue("pricer");
        sent.setAppInfo(app);

        TokenRequest received = new TokenRequest();
        SchemaEncodeHelper.encode(encoded(sent), received);
        // Compares the re-encoded bytes of sent and received instead of object equality. The two
        // ByteBuffers are equal only when their remaining bytes match.
        assertEquals(encoded(sent).getByteBuffer(), encoded(received).getByteBuffer());
    }

    @Test
    public void charArrayValuesReachTheSizer() throws Exception {
        ElementImpl root = ElementFactory.createElement(ElementDefinition.complexElement("root", 0,
                SchemaTypeImpl.createSequence("Letters",
                        ElementDefinition.charElement("letters", 0, Occurrence.OptionalArray))), false);
        root.getElement("letters").appendValue('x');
        final List<Object> sized = new ArrayList<Object>();
        // The sizer records each value it is asked to size and returns 0, so encodeValues totals 0
        // and the list shows what reached it.
        assertEquals(0, ((ArrayElement) root.getElement("letters")).encodeValues(new ObjectSizer() {
            public int computeSize(Object value) {
                sized.add(value);
                return 0;
            }
        }));
        // The char 'x' must reach the sizer widened to an Integer holding its code, not as a
        // Character.
        assertEquals(Arrays.<Object>asList((int) 'x'), sized);
    }
}
