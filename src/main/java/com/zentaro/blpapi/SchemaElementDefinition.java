/*
 * Abstract view of one element in a schema: its names, description, status, type, occurrence
 * bounds, constraints and a caller-owned user data slot.
 */
package com.zentaro.blpapi;

public abstract class SchemaElementDefinition {
    public final static int UNBOUNDED = -1;

    public abstract Name name();
    public abstract int numAlternateNames();
    public abstract Name getAlternateName(int index);
    public abstract String description();
    public abstract Schema.Status status();
    public abstract SchemaTypeDefinition typeDefinition();
    public abstract int minValues();
    public abstract int maxValues();
    public abstract ConstraintsList constraints();

    /**
     * The object is stored for the caller and read back through userData.
     */
    public abstract void setUserData(Object userData);
    public abstract Object userData();
}
