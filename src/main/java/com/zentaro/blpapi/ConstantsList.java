/*
 * Abstract list of schema constants, looked up by Name or String or by position through
 * constantAt, alongside a count, a list-level datatype, name, description, status and a user-data
 * slot.
 */
package com.zentaro.blpapi;

public abstract class ConstantsList {
    abstract public boolean hasConstant(Name name);
    abstract public boolean hasConstant(String name);
    abstract public Constant getConstant(Name name);
    abstract public Constant getConstant(String name);
    abstract public int numConstants();
    abstract public Constant constantAt(int position);
    abstract public Schema.Datatype datatype();
    abstract public Name name();
    abstract public String description();
    abstract public void setUserData(Object userData);
    abstract public Object userData();
    abstract public Schema.Status status();
}
