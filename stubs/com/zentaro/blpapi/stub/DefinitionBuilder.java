/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. Service definitions are written with the library's own element model
 * and encoder, so the client reads them as it reads any other.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.impl.ChoiceElement;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ServiceDefinitionSchemas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Turns a service definition written as plain text into the BER-encoded ServiceDefinition the
 * client parses (ServiceDefinitionSchemas). One entry per line; blank lines and lines starting
 * with '#' are skipped:
 * <pre>
 * definition &lt;name&gt; &lt;version&gt;          the definition, and the schema it holds
 * service &lt;uri&gt; [key=value...] [text]      a service of the definition
 * operation &lt;name&gt; [key=value...] [text]   an operation of the last service
 * event &lt;name&gt; [key=value...] [text]       an event of the last service
 * sequence &lt;name&gt; [text]                   a sequence type of the schema
 * choice &lt;name&gt; [text]                     a choice type of the schema
 * element &lt;name&gt; &lt;type&gt; [key=value...] [text]   an element of the last type
 * </pre>
 * A key=value word sets the entry's field of that name in ServiceDefinitionSchemas (for example
 * defaultServiceId=77, request=QueryRequest, eventId=1,2, minOccurs=0, maxOccurs=unbounded); a
 * comma-separated value fills an array field. The text after them is the description. An element
 * without minOccurs/maxOccurs occurs exactly once.
 */
public final class DefinitionBuilder {

    private final ChoiceElement root = (ChoiceElement) ElementFactory.createElement(
            ServiceDefinitionSchemas.getServiceDefinitionType(), false);
    private final Element schema = root.getElement("schema");
    private Element service;
    private Element type;
    private boolean empty = true;

    /** Reads a definition from a text resource next to this class. */
    public static DefinitionBuilder fromResource(String name) throws IOException {
        InputStream in = DefinitionBuilder.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("No resource " + name);
        }
        return read(in, name);
    }

    public static DefinitionBuilder read(InputStream in, String source) throws IOException {
        DefinitionBuilder builder = new DefinitionBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            int number = 0;
            for (String line; (line = reader.readLine()) != null;) {
                number++;
                try {
                    builder.add(line);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(source + ":" + number + ": " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return builder;
    }

    /** Adds one line of the text format. */
    public void add(String line) {
        String text = line.trim();
        if (text.length() == 0 || text.startsWith("#")) {
            return;
        }
        String[] words = text.split("\\s+");
        String keyword = words[0];
        empty = false;
        if (keyword.equals("definition")) {
            root.setElement("name", words[1]);
            root.setElement("version", words[2]);
            schema.setElement("name", words[1]);
            schema.setElement("version", words[2]);
        } else if (keyword.equals("service")) {
            service = entry(root.getElement("service"), words, 2);
        } else if (keyword.equals("operation")) {
            entry(service.getElement("operation"), words, 2);
        } else if (keyword.equals("event")) {
            entry(service.getElement("event"), words, 2);
        } else if (keyword.equals("sequence")) {
            type = entry(schema.getElement("sequenceType"), words, 2);
        } else if (keyword.equals("choice")) {
            type = entry(schema.getElement("choiceType"), words, 2);
        } else if (keyword.equals("element")) {
            Element element = entry(type.getElement("element"), words, 3);
            element.setElement("type", words[2]);
        } else {
            throw new IllegalArgumentException("Unknown entry: " + keyword);
        }
    }

    /** True when no entry was added. */
    public boolean isEmpty() {
        return empty;
    }

    /** The ServiceDefinition element built so far. */
    public ElementImpl getDefinition() {
        return root;
    }

    public byte[] encode() throws IOException {
        return BerCodec.encode(root);
    }

    /**
     * Appends an entry named words[1] to the list, sets the key=value words that follow position
     * from, and takes the rest as its description.
     */
    private static Element entry(Element list, String[] words, int from) {
        Element entry = ((ElementImpl) list).appendElement();
        entry.setElement("name", words[1]);
        int i = from;
        for (; i < words.length && words[i].matches("\\w+=\\S+"); i++) {
            int eq = words[i].indexOf('=');
            set(entry, words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        StringBuilder description = new StringBuilder();
        for (; i < words.length; i++) {
            description.append(description.length() == 0 ? "" : " ").append(words[i]);
        }
        if (description.length() > 0) {
            entry.setElement("description", description.toString());
        }
        return entry;
    }

    private static void set(Element entry, String key, String value) {
        Element field = entry.getElement(key);
        if (field.isArray()) {
            for (String item : value.split(",")) {
                append(field, item);
            }
            return;
        }
        Schema.Datatype datatype = field.datatype();
        if (datatype == Schema.Datatype.BOOL) {
            entry.setElement(key, Boolean.parseBoolean(value));
        } else if (datatype == Schema.Datatype.INT32) {
            entry.setElement(key, Integer.parseInt(value));
        } else if (datatype == Schema.Datatype.INT64) {
            entry.setElement(key, Long.parseLong(value));
        } else {
            entry.setElement(key, value);
        }
    }

    private static void append(Element field, String value) {
        Schema.Datatype datatype = field.datatype();
        if (datatype == Schema.Datatype.INT32) {
            field.appendValue(Integer.parseInt(value));
        } else if (datatype == Schema.Datatype.INT64) {
            field.appendValue(Long.parseLong(value));
        } else {
            field.appendValue(value);
        }
    }
}
