/*
 * Declares the read side of one received message: its type, its place in a fragment sequence, its
 * topic, service and validity, the correlation ids that tie it to a request or subscription, and
 * the values of its root element read by Name or by String. Every member is abstract, so each kind
 * of event supplies its own version. Event iteration hands these objects to callers, who can also
 * print them to a byte stream or a character writer.
 */
package com.zentaro.blpapi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * One message of an event: a root element with its correlation ids, topic and service.
 */
public abstract class Message {
    /**
     * Where a message stands in a sequence of fragments; NONE for an unfragmented message.
     */
    public enum Fragment {
        NONE,
        START,
        INTERMEDIATE,
        END
    }

    protected Message() {
    }

    public abstract Name messageType();
    public abstract Fragment fragmentType();
    public abstract String topicName();
    public abstract Service service();
    public abstract boolean isValid();

    public abstract CorrelationID correlationID();
    public abstract CorrelationID correlationID(int index);
    public abstract CorrelationID correlationIDAt(int index);
    public abstract int numCorrelationIds();

    public abstract int numElements();
    public abstract Element asElement();

    public abstract boolean hasElement(Name name);
    public abstract boolean hasElement(Name name, boolean excludeNullElements);
    public abstract boolean hasElement(String name);
    public abstract boolean hasElement(String name, boolean excludeNullElements);

    public abstract Element getElement(Name name);
    public abstract Element getElement(String name);

    /**
     * Each typed getter comes as a Name overload and a String overload; Example.java reads the
     * token string of a TokenGenerationSuccess message through getElementAsString.
     */
    public abstract boolean getElementAsBool(Name name);
    public abstract boolean getElementAsBool(String name);
    public abstract byte[] getElementAsBytes(Name name);
    public abstract byte[] getElementAsBytes(String name);
    public abstract char getElementAsChar(Name name);
    public abstract char getElementAsChar(String name);
    public abstract int getElementAsInt32(Name name);
    public abstract int getElementAsInt32(String name);
    public abstract long getElementAsInt64(Name name);
    public abstract long getElementAsInt64(String name);
    public abstract double getElementAsFloat64(Name name);
    public abstract double getElementAsFloat64(String name);
    public abstract float getElementAsFloat32(Name name);
    public abstract float getElementAsFloat32(String name);
    public abstract String getElementAsString(Name name);
    public abstract String getElementAsString(String name);
    /**
     * The datetime, date and time getters all return a Datetime, and its hasParts tells which
     * date, time and offset parts the value carries.
     */
    public abstract Datetime getElementAsDatetime(Name name);
    public abstract Datetime getElementAsDatetime(String name);
    public abstract Datetime getElementAsDate(Name name);
    public abstract Datetime getElementAsDate(String name);
    public abstract Datetime getElementAsTime(Name name);
    public abstract Datetime getElementAsTime(String name);
    public abstract Name getElementAsName(Name name);
    public abstract Name getElementAsName(String name);

    /**
     * Both print forms declare IOException, so a failure of the stream or writer reaches the
     * caller.
     */
    public abstract void print(OutputStream stream) throws IOException;
    public abstract void print(Writer writer) throws IOException;
}
