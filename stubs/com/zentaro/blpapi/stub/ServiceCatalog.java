/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. What it serves is held as data in the services/ folder next to this
 * class.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.SchemaHolder;
import com.zentaro.blpapi.impl.ServiceDefinitionParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The service definitions and message handlers of the stand-in, read from every *.txt file of the
 * services/ folder next to this class (on the test class path). A file holds a service definition
 * in DefinitionBuilder's text format, and any number of lines
 * <pre>
 * handler &lt;class&gt; messageTypes=&lt;type&gt;[,...] [serviceCodes=&lt;code&gt;[,...]]
 * </pre>
 * naming a MessageHandler (a class of this package, or a full class name) and the message types it
 * answers; with serviceCodes, only messages carrying one of those service codes.
 */
public final class ServiceCatalog {

    /** One service definition the stand-in serves. */
    public static final class Definition {
        private final String name;
        private final String version;
        private final byte[] bytes;
        private final SchemaHolder schema;

        Definition(String name, String version, byte[] bytes, SchemaHolder schema) {
            this.name = name;
            this.version = version;
            this.bytes = bytes;
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        /** The BER-encoded ServiceDefinition, as the client downloads it. */
        public byte[] getBytes() {
            return bytes;
        }

        /** The types of the definition, as the client reads them, to decode and build payloads. */
        public SchemaDefinitions getTypes() {
            return schema.getSession();
        }
    }

    /** A "handler" line. */
    static final class HandlerEntry {
        final String className;
        final int[] messageTypes;
        final int[] serviceCodes;

        HandlerEntry(String className, int[] messageTypes, int[] serviceCodes) {
            this.className = className;
            this.messageTypes = messageTypes;
            this.serviceCodes = serviceCodes;
        }
    }

    private final Map<String, Definition> byService = new HashMap<String, Definition>();
    private final Map<String, Definition> byName = new HashMap<String, Definition>();
    private final List<HandlerEntry> handlers = new ArrayList<HandlerEntry>();

    /** Reads every file of the services/ folder. */
    public static ServiceCatalog load() throws IOException {
        URL url = ServiceCatalog.class.getResource("services");
        if (url == null) {
            throw new IOException("No services folder next to " + ServiceCatalog.class.getName());
        }
        File[] files;
        try {
            files = new File(url.toURI()).listFiles();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Arrays.sort(files);
        ServiceCatalog catalog = new ServiceCatalog();
        for (File file : files) {
            if (file.getName().endsWith(".txt")) {
                catalog.read(file);
            }
        }
        return catalog;
    }

    /** The definition that holds a service, by its name (case-insensitive), or null. */
    public Definition findService(String serviceName) {
        return byService.get(serviceName.toLowerCase(Locale.ROOT));
    }

    /** A definition by name and version, or null. */
    public Definition findDefinition(String name, String version) {
        return byName.get(name + "_" + version);
    }

    List<HandlerEntry> getHandlers() {
        return handlers;
    }

    private void read(File file) throws IOException {
        DefinitionBuilder builder = new DefinitionBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            int number = 0;
            for (String line; (line = reader.readLine()) != null;) {
                number++;
                try {
                    if (line.trim().startsWith("handler ")) {
                        handlers.add(handler(line.trim().split("\\s+")));
                    } else {
                        builder.add(line);
                    }
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(file + ":" + number + ": " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        if (!builder.isEmpty()) {
            add(file, builder);
        }
    }

    private void add(File file, DefinitionBuilder builder) throws IOException {
        byte[] bytes = builder.encode();
        // Read back as the client reads it, so a definition the client would refuse fails here.
        SchemaHolder schema = ServiceDefinitionParser.loadServiceDefinition(
                new BerInput(ByteBuffer.wrap(bytes)));
        if (schema == null) {
            throw new IllegalArgumentException(file + ": not a valid service definition");
        }
        Element root = builder.getDefinition();
        Definition definition = new Definition(root.getElementAsString("name"),
                root.getElementAsString("version"), bytes, schema);
        byName.put(definition.getName() + "_" + definition.getVersion(), definition);
        Element services = root.getElement("service");
        for (int i = 0; i < services.numValues(); i++) {
            String serviceName = services.getValueAsElement(i).getElementAsString("name");
            byService.put(serviceName.toLowerCase(Locale.ROOT), definition);
        }
    }

    private static HandlerEntry handler(String[] words) {
        int[] messageTypes = null;
        int[] serviceCodes = null;
        for (int i = 2; i < words.length; i++) {
            if (words[i].startsWith("messageTypes=")) {
                messageTypes = numbers(words[i]);
            } else if (words[i].startsWith("serviceCodes=")) {
                serviceCodes = numbers(words[i]);
            } else {
                throw new IllegalArgumentException("Unknown handler attribute: " + words[i]);
            }
        }
        if (messageTypes == null) {
            throw new IllegalArgumentException("No messageTypes");
        }
        String className = words[1].indexOf('.') < 0
                ? ServiceCatalog.class.getPackage().getName() + "." + words[1] : words[1];
        return new HandlerEntry(className, messageTypes, serviceCodes);
    }

    private static int[] numbers(String word) {
        String[] items = word.substring(word.indexOf('=') + 1).split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = Integer.parseInt(items[i]);
        }
        return values;
    }
}
