/*
 * Renders a message as text by walking it with a PrintStreamDumper, either onto a given
 * PrintStream or into a returned string.
 */
package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class MessageFormatter
{
    public static void print(PrintStream out, Resettable message)
    {
        PrintStreamDumper dumper = new PrintStreamDumper(out);
        dumper.computeSize(message);
    }
    
    
    public static String formatMessage(Resettable message)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bo);
        print(ps, message);
        // The captured bytes are decoded with the platform default charset.
        return bo.toString();
    }
}
