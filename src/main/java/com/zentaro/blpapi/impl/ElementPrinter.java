/*
 * Writes the text form of nil, plain objects, sequences and choices to a PrintStream, each call
 * returning a status code.
 */
package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class ElementPrinter {

    public static int printNil(PrintStream stream) {
        stream.print("nil");
        return 0;
    }

    public static int printObject(PrintStream stream, Object value) {
        assert value != null;
        stream.print(value.toString());
        return 0;
    }

    /**
     * Encoding goes to a side buffer first, so a failed encode prints only <ERROR_rc> inside the
     * brackets and never partial text; the encoder's code is returned.
     */
    public static int printElement(PrintStream stream, Attributes2 attr) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        PrintStream side = new PrintStream(result);
        int rc = attr.encode(new TextValuePrinter(side));

        stream.print('[');
        stream.print(rc == 0 ? result.toString() : "<ERROR_" + Integer.toString(rc) + ">");
        stream.print(']');
        return rc;
    }

    public static int printChoice(PrintStream stream, Choice attr) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        PrintStream side = new PrintStream(result);
        TextValuePrinter printer = new TextValuePrinter(side);

        int rc = 0;
        int selection = attr.getSelectionId();
        stream.print('[');

        // A selection id of -1 means nothing is selected: SELECTION UNDEFINED is printed and 0 is
        // returned.
        if (selection != -1) {
            rc = attr.encode(printer);
            stream.print(rc == 0 ? result.toString() : "<ERROR_" + Integer.toString(rc) + ">");
        }
        else {
            stream.print("SELECTION UNDEFINED");
        }

        stream.print(']');
        return rc;
    }
}
