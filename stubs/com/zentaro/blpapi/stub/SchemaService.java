/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.ServiceDefinitionLoader;

import java.io.IOException;

/**
 * The schema-download service (REQUEST messages with service code 90): resolves a service name to
 * the definition that holds it, and sends a definition in one chunk, from the definitions of the
 * ServiceCatalog. Requests and answers use the types of the library's own schema-download
 * resource, so both sides share them.
 */
public class SchemaService implements MessageHandler {
    /** errorCode of the errorResponse for a name the stand-in does not serve. */
    static final int UNKNOWN_SERVICE = 1;
    /** errorCode of the errorResponse for a definition name and version it does not hold. */
    static final int UNKNOWN_DEFINITION = 2;

    private final ServiceCatalog catalog;
    private final SchemaDefinitions types =
            ServiceDefinitionLoader.loadFromResource("blp.schemadownload_1.0.0.0").getSession();

    public SchemaService(ServiceCatalog catalog) {
        this.catalog = catalog;
    }

    public void handle(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException {
        ElementImpl request = BerCodec.decode(types, "Request", payload);
        ElementImpl response = BerCodec.create(types, "Response");
        Element choice = request.getChoice();
        if (choice.name().toString().equals("resolveRequest")) {
            String name = choice.getElementAsString("name");
            ServiceCatalog.Definition definition = catalog.findService(name);
            if (definition == null) {
                error(response, UNKNOWN_SERVICE, "Unknown service " + name);
            } else {
                Element info = ((ElementImpl) response.setChoice("resolveResponse")
                        .getElement("resolveInformation")).appendElement();
                info.setElement("objectName", definition.getName());
                info.setElement("version", definition.getVersion());
            }
        } else {
            String name = choice.getElementAsString("objectName");
            String version = choice.getElementAsString("targetVersion");
            ServiceCatalog.Definition definition = catalog.findDefinition(name, version);
            if (definition == null) {
                error(response, UNKNOWN_DEFINITION, "Unknown definition " + name + " " + version);
            } else {
                Element chunk = response.setChoice("downloadResponse").getElement("fileData");
                chunk.setElement("chunkNumber", 0);
                chunk.setElement("chunkTotalNumber", 1);
                chunk.setElement("data", definition.getBytes());
            }
        }
        connection.reply(message, StandInConnection.RESPONSE, (Resettable) response, false);
    }

    private static void error(ElementImpl response, int code, String text) {
        Element error = response.setChoice("errorResponse");
        error.setElement("errorCode", code);
        error.setElement("errorMessage", text);
    }
}
