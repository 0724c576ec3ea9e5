/*
 * Declares the message a caller builds before sending: each value-setting call comes as a pair of
 * overloads, one keyed by a Name and one by a String, for every value type from boolean to nested
 * Name or String. The request also exposes its operation and its contents as an Element, so fields
 * can be checked and read back with hasElement and getElement. print renders the request to a byte
 * stream or a character writer.
 */
package com.zentaro.blpapi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface Request {
    public Operation operation();

    /**
     * Gives the whole request as one Element, the same tree the lookups below read from.
     */
    public Element asElement();

    public boolean hasElement(Name name);
    public boolean hasElement(String name);
    public Element getElement(Name name);
    public Element getElement(String name);

    /**
     * append overloads cover the same value types as set, plus byte arrays under both key forms.
     */
    public void append(Name name, boolean value);
    public void append(String name, boolean value);
    public void append(Name name, byte value[]);
    public void append(String name, byte value[]);
    public void append(Name name, char value);
    public void append(String name, char value);
    public void append(Name name, int value);
    public void append(String name, int value);
    public void append(Name name, long value);
    public void append(String name, long value);
    public void append(Name name, double value);
    public void append(String name, double value);
    public void append(Name name, float value);
    public void append(String name, float value);
    public void append(Name name, Datetime value);
    public void append(String name, Datetime value);
    public void append(Name name, Constant value);
    public void append(String name, Constant value);
    public void append(Name name, Name value);
    public void append(String name, Name value);
    public void append(Name name, String value);
    public void append(String name, String value);

    /**
     * set overloads mirror append, with each value type offered once per key form.
     */
    public void set(Name name, boolean value);
    public void set(String name, boolean value);
    public void set(Name name, char value);
    public void set(String name, char value);
    public void set(Name name, int value);
    public void set(String name, int value);
    public void set(Name name, long value);
    public void set(String name, long value);
    public void set(Name name, double value);
    public void set(String name, double value);
    public void set(Name name, float value);
    public void set(String name, float value);
    public void set(Name name, Datetime value);
    public void set(String name, Datetime value);
    public void set(Name name, Constant value);
    public void set(String name, Constant value);
    public void set(Name name, Name value);
    public void set(String name, Name value);
    public void set(Name name, String value);
    public void set(String name, String value);
    public void set(Name name, byte value[]);

    /**
     * Both print targets declare IOException, so callers must handle write failures either way.
     */
    public void print(OutputStream stream) throws IOException;
    public void print(Writer writer) throws IOException;
}
