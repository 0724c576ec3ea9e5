/*
 * Writes a resubmit record: the TypedIdentifier header built from 8 and 4, then a short 1, the
 * type's short value and three ints. For example, ServerResubmit with 0, 0, 0 adds 2+2+4+4+4 = 16
 * bytes after the header.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ResubmitMessage extends TypedIdentifier {
    public enum ResubmitType {
	ClientSplit(0), ServerResubmit(1);

	private final short value;

	private ResubmitType(int val) {
	    // Stored as a short; ClientSplit writes 0 and ServerResubmit writes 1.
	    value = (short) val;
	}

	public short getValue() {
	    return value;
	}
    }

    private ResubmitType type;
    private int firstValue;
    private int secondValue;
    private int thirdValue;

    public ResubmitMessage(ResubmitType type) {
	this(type, 0, 0, 0);
    }

    public ResubmitMessage(ResubmitType type, int firstValue, int secondValue, int thirdValue) {
        super(8, 4);
        this.type = type;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void writeTo(ChunkedByteOutput output) throws IOException {
	super.writeTo(output);
	output.writeShort((short) 1);
	output.writeShort(type.getValue());
	output.writeInt(firstValue);
	output.writeInt(secondValue);
	output.writeInt(thirdValue);
    }

}
