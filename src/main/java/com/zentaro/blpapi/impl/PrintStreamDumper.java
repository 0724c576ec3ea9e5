package com.zentaro.blpapi.impl;

import java.io.PrintStream;

// This class adapts a PrintStream into an ObjectSizer in order to
// allow for standard "dump" operations
final class PrintStreamDumper implements ObjectSizer
{
    public PrintStreamDumper(PrintStream out)
    {
        this.out = out;
    }
    
    /**
     * Prints rather than measures; the result is whatever the ElementPrinter call returns.
     * Attributes2 is tested before Choice, so an object implementing both prints as an element.
     */
    public int computeSize(Object object)
    {
        if (null == object) {
            return ElementPrinter.printNil(out);
        }
        else if (object instanceof Attributes2) {
            return ElementPrinter.printElement(out, (Attributes2)object);
        }
        else if (object instanceof Choice) {
            return ElementPrinter.printChoice(out, (Choice)object);
        }
        else {
            return ElementPrinter.printObject(out, object);
        }
    }
    
    private PrintStream out;
}
