/*
 * Declares lookups of services by name or by identity, the reading of an ElementImpl response from
 * a protocol message and buffer, and the bookkeeping that ties server request ids to responses and
 * to their requests.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ResponseChannel {
    final static Name RESOLVE_RESPONSE = Name.getName("resolveResponse");
    final static Name DOWNLOAD_RESPONSE = Name.getName("downloadResponse");
    final static Name ERROR_RESPONSE = Name.getName("errorResponse");
    Resettable getServiceByName(String name);
    Resettable findService(ServiceIdentity ident);
    ElementImpl
    readResponse(ProtocolMessage msg, ByteBuffer buf) throws IOException;
    ServiceIdentity getRequestOf(ElementImpl response);
    int registerResponse(long serverReqId, ElementImpl response);
    void removeRequest(long serverReqId);

    SchemaHolder getRequestById(long serverReqId);
}
