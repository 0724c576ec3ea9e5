/*
 * Prints each visited field as name = value onto the stream, with a single space before every
 * entry but the first. Scalars print their text form, null boxed values and null strings print
 * nil, and non-null strings are wrapped in single quotes. Byte arrays are skipped without a
 * separator. Nested records and lists are dumped through PrintStreamDumper inside square brackets.
 * Example: an int a of 5 followed by a String b of x prints a = 5 b = 'x'.
 */
package com.zentaro.blpapi.impl;

final class TextValuePrinter implements Encoder {
    // This class is a concrete implementation of Encoder which prints a
    // simple representation of the object being traversed to the specified
    // print stream.
    private java.io.PrintStream stream;
    /**
     * Number of entries printed so far; it decides the separator and is never reset, so one
     * printer keeps separating entries across every object it visits.
     */
    private int count = 0;

    public TextValuePrinter(java.io.PrintStream stream) {
        this.stream = stream;
    }

    public int visit(Boolean data, AttributeDefinition attrdef) {
        // The post-increment tests the old count, so only the very first entry has no leading
        // space.
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    public int visit(Byte data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    public int visit(Integer data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    public int visit(Long data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    public int visit(Float data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    public int visit(Double data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    /**
     * The primitive overloads never print nil, since their values cannot be null.
     */
    public int visit(boolean data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = " + Boolean.toString(data));
        return 0;
    }


    /**
     * Because count is not incremented, no separator is written for a byte array.
     */
    public int visit(byte[] data, AttributeDefinition attrdef) {
        // Byte arrays are not printed.
        return 0;
    }

    public int visit(int data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = " + Integer.toString(data));
        return 0;
    }

    public int visit(long data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = " + Long.toString(data));
        return 0;
    }

    public int visit(float data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = " + Float.toString(data));
        return 0;
    }

    public int visit(double data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = " + Double.toString(data));
        return 0;
    }

    public int visit(String data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : ("'" + data + "'");
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }

    /**
     * Prints no attribute name, only the bracketed dump or nil. Returns the dumper's result for a
     * non-null record and 0 otherwise.
     */
    public int visit(Resettable data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        int result = 0;
        if (data != null) {
            stream.print("[");
            PrintStreamDumper dumper = new PrintStreamDumper(stream);
            result = dumper.computeSize(data);
            stream.print("]");
        } else {
            stream.print("nil");
        }
        return result;
    }

    /**
     * Items are separated by a comma and a space, and a null item prints nil. One dumper serves
     * every item, and the return value is the computeSize result of the last non-null item, or 0
     * when there is none.
     */
    public int visit(java.util.ArrayList<?> data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        stream.print(attrdef.name() + " = ");
        int result = 0;
        if (data != null) {
            stream.print("[");
            PrintStreamDumper dumper = new PrintStreamDumper(stream);
            int size = data.size();
            for (int i=0; i<size; i++) {
                if (i != 0)
                    stream.print(", ");
                Object v = data.get(i);
                if (v == null) {
                    stream.print("nil");
                } else {
                    result = dumper.computeSize(v);
                }
            }
            stream.print("]");
        } else {
            stream.print("nil");
        }
        return result;
    }

    public int visit(com.zentaro.blpapi.Datetime data, AttributeDefinition attrdef) {
        if (count++ != 0)
            stream.print(' ');
        String value = data == null ? "nil" : data.toString();
        stream.print(attrdef.name() + " = " + value);
        return 0;
    }
}
