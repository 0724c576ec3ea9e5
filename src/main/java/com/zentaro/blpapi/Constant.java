/*
 * Abstract view of one named schema constant: its name, description, datatype and status, getters
 * that return its value as char, integer, floating, string or datetime types, and a user-data slot
 * that setUserData writes and userData reads.
 */
package com.zentaro.blpapi;

public abstract class Constant {
    abstract public Name name();
    abstract public String description();
    abstract public Schema.Datatype datatype();
    abstract public char getValueAsChar();
    abstract public int getValueAsInt32();
    abstract public long getValueAsInt64();
    abstract public float getValueAsFloat32();
    abstract public double getValueAsFloat64();
    abstract public String getValueAsString();
    abstract public Datetime getValueAsDatetime();
    abstract public Datetime getValueAsDate();
    abstract public Datetime getValueAsTime();
    abstract public void setUserData(Object userData);
    abstract public Object userData();
    abstract public Schema.Status status();
}
