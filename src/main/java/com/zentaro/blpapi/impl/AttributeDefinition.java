/*
 * Stores the fixed metadata that encoders and decoders look up for one attribute id, as returned
 * by a holder's getAttributeInfo. The shorter constructors all delegate to the seven-argument one,
 * defaulting repeated to false and the default value, datatype and timestamp handler to null.
 * Everything except the enumeration flag is final and set at construction; that flag starts false
 * and changes only through setEnumerationType.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

/**
 * Immutable description of one attribute: its id (the tag number), length code and name, whether
 * it repeats, the prototype of its values (for lists) with their datatype, and the date/time kind.
 */
public class AttributeDefinition {

    private final int id;
    private final int length;
    private final String name;
    private final boolean repeated;
    /**
     * For a list attribute this holds the prototype of its entries; the EkListSequence definition
     * passes an empty EkListItem here.
     */
    private final Object defaultValue;
    private final Schema.Datatype datatype;
    private final Timestamp handler;
    /**
     * The only mutable field, so an instance shared through a static definitions table sees every
     * later setEnumerationType call.
     */
    private boolean enumerationType = false;

    public AttributeDefinition(int id, int length, String name) {
        this(id, length, name, false, null, null, null);
    }

    public AttributeDefinition(int id, int length, String name, boolean repeated) {
        this(id, length, name, repeated, null, null, null);
    }

    public AttributeDefinition(int id, int length, String name, Object defaultValue,
            Schema.Datatype datatype) {
        this(id, length, name, false, defaultValue, datatype, null);
    }

    public AttributeDefinition(int id, int length, String name, boolean repeated,
            Object defaultValue, Schema.Datatype datatype) {
        this(id, length, name, repeated, defaultValue, datatype, null);
    }

    public AttributeDefinition(int id, int length, String name, boolean repeated,
            Object defaultValue, Schema.Datatype datatype, Timestamp handler) {
        this.id = id;
        this.length = length;
        this.name = name;
        this.repeated = repeated;
        this.defaultValue = defaultValue;
        this.datatype = datatype;
        this.handler = handler;
    }

    public int id() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public String name() {
        return name;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Schema.Datatype getDatatype() {
        return datatype;
    }

    public Timestamp getHandler() {
        return handler;
    }

    public boolean isEnumerationType() {
        return enumerationType;
    }

    public void setEnumerationType(boolean enumerationType) {
        this.enumerationType = enumerationType;
    }

    /**
     * Gives only the name, so logs and error text show the attribute by name.
     */
    public String toString() {
        return name;
    }
}
