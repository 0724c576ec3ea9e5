/*
 * A base header carrying a 16-bit type code and a 16-bit id, read from BerInput and written to
 * ChunkedByteOutput as two shorts. The constructor and setId store id plus one, while readFrom
 * stores the wire value unchanged. getNextId returns the stored value and getPreviousId returns it
 * minus one. Equality compares both fields.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public abstract class TypedIdentifier implements Header {
    public TypedIdentifier() {
        super();
    }
    
    public TypedIdentifier(int type, int id) {
        typeCode = ByteCodec.checkUnsignedShort(type);
        ByteCodec.checkUnsignedShort(id);
        // For example, id 5 is stored and written as 6, so getNextId returns 6 and getPreviousId
        // returns 5.
        this.id = id + 1;
    }

    public final int type() {
        return typeCode;
    }
    
    public final int getNextId() {
        return id;
    }
    
    public final int getPreviousId() {
        return id - 1;
    }

    public final void setId(int newId) {
        ByteCodec.checkUnsignedShort(newId);
        id = newId + 1;
    }
    
    public void readFrom(BerInput in) throws IOException {
        // The wire shorts are widened to unsigned ints in the range 0 to 65535, and no plus-one
        // adjustment is applied.
        typeCode = ByteCodec.unsignedShortToInt(in.readShort());
        id = ByteCodec.unsignedShortToInt(in.readShort());
    }
    
    public void writeTo(final ChunkedByteOutput dest) throws IOException {
        // The casts keep the low 16 bits of each value.
        dest.writeShort((short)typeCode);
        dest.writeShort((short)id);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any subclass instance can be equal to this one when its type code and stored id match.
        if ((obj == null) || !(obj instanceof TypedIdentifier)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        TypedIdentifier typedId = (TypedIdentifier)obj;
        return (typeCode == typedId.typeCode) && (id == typedId.id);
    }

    private int typeCode;
    private int id;
}
