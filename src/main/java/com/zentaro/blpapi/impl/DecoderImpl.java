/*
 * Decodes BER-encoded field values from one input stream. There is one visit overload per field
 * type, and each delegates to the matching BerElementDecoder routine. Each call passes the current
 * flags, the attribute's declared length (plus its repeated flag for some types) and a ReadState
 * shared by every visit. setFlags sets the flags for the next attribute and resets the shared
 * position to zero. Decoder IOExceptions are rethrown as unchecked RuntimeExceptions, since these
 * visit methods declare no checked exceptions.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.util.ArrayList;

class DecoderImpl implements FieldVisitor {
    /**
     * Every visit method has a parameter named input that shadows this field, which is why the
     * calls use this.input.
     */
    private BerInput input;
    private int     flags;
    /**
     * A single ReadState is carried across all visits; its position is what getPosition reports
     * and what setFlags resets.
     */
    private BerUtil.ReadState decodeContext;

    public DecoderImpl(BerInput in) {
        input = in;
        decodeContext = new BerUtil.ReadState();
    }

    /**
     * The current value goes in and the decoded value comes back. Callers must store the result,
     * as PermissionElement does for its Integer.
     */
    public Boolean visit(Boolean input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeNullableBoolean(this.input, input, flags, attrinfo.getLength(),
                                                           decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    /**
     * Byte arrays, bytes, ints and longs also pass attrinfo.isRepeated(); the boolean, float,
     * double and string decoders do not.
     */
    public byte[] visit(byte[] input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeBytes(this.input, input, flags, attrinfo.getLength(), attrinfo.isRepeated(),
                                                 decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public Integer visit(Integer input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeNullableInteger(this.input, input, flags, attrinfo.getLength(),
                                                           attrinfo.isRepeated(), decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }

    }

    public Long visit(Long input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeNullableLong(this.input, input, flags, attrinfo.getLength(),
                                                        attrinfo.isRepeated(), decodeContext);
        }

        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    /**
     * The primitive overloads work like the boxed ones: they return the decoded value rather than
     * changing anything in place.
     */
    public boolean visit(boolean input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeBoolean(this.input, input, flags, attrinfo.getLength(), decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public byte visit(byte input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeByte(this.input, input, flags, attrinfo.getLength(), attrinfo.isRepeated(),
                                                decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public int visit(int input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeInt(this.input, input, flags, attrinfo.getLength(), attrinfo.isRepeated(),
                                               decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public long visit(long input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeLong(this.input, input, flags, attrinfo.getLength(), attrinfo.isRepeated(),
                                                decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public float visit(float input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeFloat(this.input, input, flags, attrinfo.getLength(), decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public double visit(double input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeDouble(this.input, input, flags, attrinfo.getLength(), decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public String visit(String input, AttributeDefinition attrinfo) {
        try {
            return BerElementDecoder.decodeNullableString(this.input, input, flags, attrinfo.getLength(), decodeContext);
        }
        catch (IOException e) {

            throw new RuntimeException("IOException in decode", e);
        }
    }

    /**
     * A Datetime is filled in place rather than returned, and the attribute's handler is passed
     * along to the decoder.
     */
    public void visit(Datetime datatime, AttributeDefinition attrinfo) {
        try {
            BerElementDecoder.decodeDatetime(this.input, datatime, flags, attrinfo.getLength(), attrinfo.getHandler(),
                                             decodeContext);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public void visit(Resettable data, AttributeDefinition attrinfo) {
        try {
            // Only Attributes2 and Choice are decoded. Any other Resettable is left untouched, and
            // nothing is read from the input for it.
            if (data instanceof Attributes2) {
                Attributes2 node = (Attributes2) data;
                BerElementDecoder.decodeNullableSequence(this.input, node, flags, attrinfo.getLength(), decodeContext);
            }
            else if (data instanceof Choice) {
                Choice choice = (Choice) data;
                BerElementDecoder.decodeNullableChoice(this.input, choice, flags, attrinfo.getLength(), decodeContext);
            }
        }
        catch (IOException e) {

            throw new RuntimeException("IOException in decode", e);
        }
    }

    /**
     * Items are decoded into the given list. The whole AttributeDefinition is passed rather than
     * just its length, and the attribute name goes into the error message.
     */
    public void visit(ArrayList<?> items, AttributeDefinition attrinfo) {
        try {
            BerElementDecoder.decodeArray(this.input, items, flags, attrinfo, decodeContext);
        }

        catch (IOException e) {
            throw new RuntimeException("IOException in decode for attribute: " + attrinfo.name(), e);
        }
    }

    /**
     * ElementContainer is used as a raw type here, hence the suppressed warning.
     */
    @SuppressWarnings("rawtypes")
    public void visitElementList(ElementContainer container, AttributeDefinition attrinfo) {
        try {
            BerElementDecoder.decodeElementArray(this.input, container, flags, attrinfo, decodeContext);
        }

        catch (IOException e) {
            throw new RuntimeException("IOException in decode for attribute: " + attrinfo.name(), e);
        }
    }

    public int getPosition() {
        return decodeContext.position;
    }

    /**
     * The position is reset here, so calling this partway through an attribute discards the
     * progress recorded in the shared ReadState.
     */
    public void setFlags(int attributeFlags) {
        decodeContext.position = 0;
        flags = attributeFlags;
    }

}
