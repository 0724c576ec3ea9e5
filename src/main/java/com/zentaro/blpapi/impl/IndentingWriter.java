/*
 * Wraps another Writer and adds an indentation level that callers raise and lower around nested
 * output, as ConstraintsListImpl does when printing. Plain writes pass straight through. Only
 * indent and newLine add characters of their own, and an indent is level times indentSize spaces.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class IndentingWriter extends Writer {
	// CLASS DATA
    private static char[] SPACES = new char[256];
    private static String LINE_SEPARATOR;
    
    static {
    	// One shared run of 256 spaces lets most indents go out in a single write.
    	Arrays.fill(SPACES, ' ');  
    	
        try {
            LINE_SEPARATOR = System.getProperty("line.separator");
        }
        catch (Throwable t) {
            // Falls back to a bare newline if reading the property throws, for example under a
            // security manager.
            LINE_SEPARATOR = "\n";
        }
    }
	
	// INSTANCE DATA
    private Writer out;
    private int indentSize;
    private int indentLevel;

    // PUBLIC CONSTRUCTOR:
    public IndentingWriter(Writer writer, int indentSize) {
    	out = writer;
    	this.indentSize = indentSize;    	
    	this.indentLevel = 0;
    }
    @Override
    public void close() throws IOException {
    	out.close();
    }
    
    @Override
    public void flush() throws IOException {
    	out.flush();
    }
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
    	out.write(cbuf, off, len);
    }
    
    // PUBLIC METHODS:
    public void indent() throws IOException {
    	// Example: indentSize 4 at level 3 writes 12 spaces in one call. Past 256 spaces, the loop
    	// writes them one at a time.
    	int length = this.indentLevel * this.indentSize;
    	if (length <= SPACES.length) {
    		out.write(SPACES, 0, length);
    	} else {
    		for (int i = 0; i < length; i++) {
    			out.write(SPACES, 0, 1);
    		}
    	}
    }
    public void increaseIndent() throws IOException {
    	this.indentLevel++;
    	newLine();
    }
    public void decreaseIndent() throws IOException {
    	// Unlike increaseIndent, this writes nothing, so only the next indent call shows the lower
    	// level.
    	this.indentLevel--;
    }
    
    public void newLine() throws IOException	{
    		// With an indent size of zero, line breaks become single spaces and nested output
    		// collapses onto one line.
    		if (this.indentSize > 0) {
    			write(LINE_SEPARATOR);
    		} else {
    			write(' ');
    		}
    }
}
