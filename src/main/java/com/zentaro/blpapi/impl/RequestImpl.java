/*
 * Builds an outgoing request as a tree of elements created from an operation's request definition.
 * The constructor picks a current element: the root itself when the operation has no request
 * selection, otherwise the root's child named by that selection. Every query, append, set and
 * print method then forwards to that current element. getRootElement alone exposes the enclosing
 * root.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public final class RequestImpl implements Request {

    private final Service service;
    /**
     * Target of every accessor, setter and print method; it is the selected child, not necessarily
     * the root.
     */
    private ElementImpl currentElement;
    /**
     * Top of the built tree; it is the same object as currentElement when the operation has no
     * request selection.
     */
    private ElementImpl rootElement;
    private final OperationImpl operation;

    public RequestImpl(Service s, OperationImpl o) {
        // Checked only when assertions are enabled; otherwise a null operation fails at the first
        // call on it.
        assert(o != null);

        service = s;
        operation = o;
        rootElement = ElementFactory.createElement(operation.getRequestBaseDefinition(),false);
        // The selection name picks which child of the root the caller's fields are written into.
        currentElement = operation.getRequestSelection() == null
                ? rootElement
                : rootElement.getChild(operation.getRequestSelection().name());
        // When there is no selection, rootElement is replaced by a newly created element, and
        // currentElement points at that same new element, so the two stay identical.
        currentElement = operation.getRequestSelection() != null
            ? rootElement.getChild(operation.getRequestSelection().name()) 
            : (rootElement = ElementFactory.createElement(operation.getRequestBaseDefinition(),false));
    }

    public Service service() { return service; }
    public Operation operation() { return operation; }
    /**
     * Package-level access to the concrete operation type, without a cast from the public
     * Operation.
     */
    OperationImpl getOperation() { return operation; }

    /**
     * Returns the current element, so for a request with a selection the caller sees the selected
     * child, not the root.
     */
    public Element asElement() {
        return currentElement;
    }

    public boolean hasElement(Name name) {
        return currentElement.hasElement(name);
    }

    public boolean hasElement(String elementName) {
        return currentElement.hasElement(elementName);
    }

    public Element getElement(Name name) {
        return currentElement.getElement(name);
    }

    public Element getElement(String elementName) {
        return currentElement.getElement(elementName);
    }

    /**
     * Looks the child up through getChildByName and returns the concrete ElementImpl for
     * package-level callers.
     */
    public ElementImpl findElement(String name) {
        return currentElement.getChildByName(name);
    }

    /**
     * Each append overload fetches the named child through getElement and appends one value to it,
     * adding an entry rather than replacing one.
     */
    public void append(Name name, boolean value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, boolean value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    /**
     * The byte array is handed to appendValue as given.
     */
    public void append(Name name, byte[] value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, byte[] value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, char value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, char value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, int value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, int value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, long value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, long value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, double value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, double value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, float value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, float value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, Datetime value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, Datetime value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, Constant value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, Constant value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, Name value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, Name value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    public void append(Name name, String value) {
        currentElement.getElement(name).appendValue(value);
    }

    public void append(String elementName, String value) {
        currentElement.getElement(elementName).appendValue(value);
    }

    /**
     * Each set overload passes the name and value to the current element's setElement, replacing
     * the field's value rather than appending.
     */
    public void set(Name name, boolean value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, boolean value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, char value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, char value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, int value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, int value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, long value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, long value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, double value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, double value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, float value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, float value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, Datetime value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, Datetime value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, Constant value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, Constant value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, String value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, Name value) {
        currentElement.setElement(elementName, value);
    }

    public void set(Name name, Name value) {
        currentElement.setElement(name, value);
    }

    public void set(String elementName, String value) {
        currentElement.setElement(elementName, value);
    }

    /**
     * Binary values can be set only through a Name key.
     */
    public void set(Name name, byte[] value) {
        currentElement.setElement(name, value);
    }

    /**
     * Renders only the current element, so with a selection the enclosing root is not included.
     */
    public String toString() {
        return currentElement.toString();
    }

    public void print(OutputStream s) throws IOException {
        currentElement.print(s);
    }

    public void print(Writer writer) throws IOException {
        currentElement.print(writer);
    }

    /**
     * The enclosing tree, for code that must encode the whole request rather than the selected
     * part.
     */
    public ElementImpl getRootElement() {
        return rootElement;
    }
}
