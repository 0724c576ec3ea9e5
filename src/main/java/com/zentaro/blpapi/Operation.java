package com.zentaro.blpapi;

/**
 * One request/response operation of a service: its name, its request definition and the
 * definitions of the responses it may produce.
 */
public abstract class Operation {

    public abstract Name name();
    public abstract String description();
    public abstract Schema.Status status();
    public abstract SchemaElementDefinition requestDefinition();
    public abstract int numResponseDefinitions();
    /**
     * Valid indexes run from 0 to numResponseDefinitions() - 1.
     */
    public abstract SchemaElementDefinition responseDefinition(int index);
}
