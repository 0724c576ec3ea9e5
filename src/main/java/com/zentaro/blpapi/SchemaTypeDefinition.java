/*
 * Abstract view of a schema type: its datatype and whether it is simple, complex or an
 * enumeration, plus its enumerated constants, constraints, child element definitions and a
 * caller-owned user data slot.
 */
package com.zentaro.blpapi;

public abstract class SchemaTypeDefinition {
    public abstract Name name();
    public abstract String description();
    public abstract Schema.Status status();
    public abstract Schema.Datatype datatype();
    public abstract boolean isComplexType();
    public abstract boolean isSimpleType();
    public abstract boolean isEnumerationType();
    public abstract ConstantsList enumeration();
    public abstract ConstraintsList constraints();

    /**
     * Child definitions can be found by Name, by String or by position from 0 up to
     * numElementDefinitions.
     */
    public abstract boolean hasElementDefinition(Name name);
    public abstract SchemaElementDefinition getElementDefinition(Name name);
    public abstract SchemaElementDefinition getElementDefinition(String name);
    public abstract int numElementDefinitions();
    public abstract SchemaElementDefinition getElementDefinition(
            int position);

    public abstract void setUserData(Object userData);
    public abstract Object userData();
}
