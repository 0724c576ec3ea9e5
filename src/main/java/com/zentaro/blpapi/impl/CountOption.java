/*
 * Writes its identifier header through the superclass, then writes the stored count as an int.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class CountOption extends TypedIdentifier {
	private int value; 
	
	public CountOption(int value) {
		super(2, 1);
		
		this.value = value;
	}
	
	@Override
	public void writeTo(ChunkedByteOutput out) throws IOException {
		super.writeTo(out);
		out.writeInt(value);
	}
}
