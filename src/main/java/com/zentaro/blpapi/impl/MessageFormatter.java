package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class MessageFormatter
{
    public static void print(PrintStream out, Copyable message)
    {
        PrintStreamDumper dumper = new PrintStreamDumper(out);
        dumper.computeSize(message);
    }
    
    
    /**
     * Prints the message into memory and returns the text decoded with the platform default
     * charset.
     */
    public static String formatMessage(Copyable message)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bo);
        print(ps, message);
        return bo.toString();
    }
}
