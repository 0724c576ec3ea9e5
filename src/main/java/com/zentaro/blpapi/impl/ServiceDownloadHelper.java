/*
 * Builds requests for a schema download service and reassembles its chunked replies into a parsed
 * service definition. The constructor loads the download service's own schema and keeps its
 * Request and Response types. getServiceByName and findService fill a Request choice, readResponse
 * decodes a reply into a Response element, and getRequestOf reads a resolve reply. Download
 * replies arrive as numbered chunks that registerResponse collects per correlation id in
 * pendingChunks, the only shared state, guarded by this; getRequestById removes, joins and parses
 * them, and removeRequest drops them.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDownloadHelper
implements ResponseChannel {
    private static final Logger LOG =
        LoggerFactory.getLogger("blpapi.ServiceDefinitionDownloadSvcHelper");

    private static final Name requestName = Name.getName("Request");
    private static final Name responseName = Name.getName("Response");
    private static final Name resolveRequestName = Name.getName("resolveRequest");
    private static final Name downloadRequestName = Name.getName("downloadRequest");
    private static final Name nameElement = Name.getName("name");
    private static final Name userAgentElement = Name.getName("userAgent");
    private static final Name objectNameElement = Name.getName("objectName");
    private static final Name targetVersionElement= Name.getName("targetVersion");
    private static final Name resolveInformationName = Name.getName("resolveInformation");
    private static final Name versionElement = Name.getName("version");
    private static final Name fileDataElement = Name.getName("fileData");
    private static final Name chunkNumberElement = Name.getName("chunkNumber");
    private static final Name chunkTotalNumberElement = Name.getName("chunkTotalNumber");
    private static final Name dataElement = Name.getName("data");

    private SchemaHolder downloadSchema;

    private ElementDefinition requestWrapper;
    private ElementDefinition responseWrapper;

    /**
     * Chunk bodies per correlation id, in arrival order; an entry lives from the first registered
     * chunk until getRequestById or removeRequest takes it out.
     */
    private HashMap<Long, ArrayList<byte[]>> pendingChunks;

    public ServiceDownloadHelper()
    throws NotFoundException, IOException {
        downloadSchema = ServiceDefinitionLoader.loadFromResource(
            "blp.schemadownload_1.0.0.0");
        // Without this schema no request or response wrapper can be built, so construction fails.
        if (null == downloadSchema) {
            LOG.severe("Failed to load schema for schema download service");
            throw new IOException(
                "Failed to load schema for Schema download service");
        }

        SchemaDefinitions sd = downloadSchema.getSession();
        SchemaTypeImpl ident = sd.getType(requestName);
        SchemaTypeImpl ident2 = sd.getType(responseName);

        requestWrapper = new ElementDefinition(ident);
        responseWrapper = new ElementDefinition(ident2);
        pendingChunks = new HashMap<Long, ArrayList<byte[]>>();
    }

    public Resettable getServiceByName(String name)
    {
        LOG.fine("serviceName = " + name);
        // Each request builder returns null on a schema mismatch rather than throwing, and the
        // catches log which expectation failed.
        ChoiceElement2 ce = null;

        try {
            ce = (ChoiceElement2) ElementFactory.createElement(
                requestWrapper, false);
            // setChoice selects the resolve branch of the Request choice before its name and user
            // agent fields are filled.
            Element re = ce.setChoice(resolveRequestName);
            re.setElement(nameElement, name);
            re.setElement(userAgentElement,
                          UserAgentInfo.libraryIdentifier);
        }
        catch (ClassCastException e) {
            LOG.fine("Bad Schema for svc definition dload svc - " +
                     "request is not a choice");
            ce = null;
        }
        catch (NotFoundException e) {
            LOG.fine("Bad Schema for svc definition dload svc - " +
                     "no resolve request");
            ce = null;
        }
        catch (InvalidConversionException e) {
            LOG.fine("Bad Schema for svc definition dload svc - " +
                     "could not set resolve request parameters");
            ce = null;
        }

        return ce;
    }

    public Resettable findService(ServiceIdentity serviceDefinitionId) {

        LOG.fine("serviceDefinitionId = " + serviceDefinitionId);
        ChoiceElement2 ce = null;

        try {
            ce = (ChoiceElement2) ElementFactory.createElement(
                    requestWrapper, false);
            // Fills the download branch with the name and version taken from the given identity.
            Element dr = ce.getElement(downloadRequestName);
            dr.setElement(objectNameElement, serviceDefinitionId.getName());
            dr.setElement(targetVersionElement, serviceDefinitionId.getVersion());
        } catch (ClassCastException e) {
            LOG.fine("Bad Schema for schema dload svc - " +
                    "request is not a choice");
            ce = null;
        } catch (NotFoundException e) {
            LOG.fine("Bad Schema for schema dload svc - " +
                    "no download request");
            ce = null;
        } catch (InvalidConversionException e) {
            LOG.fine("Bad Schema for schema dload svc - " +
                    "could not set download request parameters");
            ce = null;
        }

        return ce;
    }

    public ElementImpl readResponse(ProtocolMessage pm, ByteBuffer bb)
    throws IOException {
        BerInput bis = new BerInput(bb);
        // The cast requires the Response element to be a choice; SchemaEncodeHelper.encode then
        // fills it from the BER bytes in bb.
        ChoiceElement2 m = (ChoiceElement2) ElementFactory.createElement(responseWrapper, true);
        SchemaEncodeHelper.encode(bis, m);
        return m;
    }

    public ServiceIdentity getRequestOf(ElementImpl m) {
        ServiceIdentity sdik = null;

        try {
            // Only the first resolveInformation entry is read; an empty list raises
            // IndexOutOfBoundsException, which is logged like the other failures, and null is
            // returned.
            Element res = m.getElement(resolveInformationName).getValueAsElement(0);
            String name = res.getElementAsString(objectNameElement);
            String version = res.getElementAsString(versionElement);
            sdik = new ServiceIdentity(name, version);
        } catch (NotFoundException e) {
            LOG.log(Level.WARNING, "Bad schema resolve response", e);
        } catch (InvalidConversionException e) {
            LOG.log(Level.WARNING,
                    "Bad schema resolve response conversion error", e);
        } catch (IndexOutOfBoundsException e) {
            LOG.log(Level.WARNING,
                    "Bad schema resolve response no schemas in resolve response", e);
        }

        return sdik;
    }

    public int registerResponse(long correlationId, ElementImpl m) {

        int rc;

        try {
            Element fd = m.getElement(fileDataElement);
            int chunkNum = fd.getElementAsInt32(chunkNumberElement);
            int totalNum = fd.getElementAsInt32(chunkTotalNumberElement);
            Long askey = new Long(correlationId);
            synchronized (this) {
                ArrayList<byte[]> chunks = pendingChunks.get(askey);
                // A chunk numbered 0 starts a fresh list even if one exists, so a restarted
                // download drops its earlier chunks; later chunks are appended without checking
                // their number, so their order is arrival order.
                if (chunks == null || 0 == chunkNum) {
                    chunks = new ArrayList<byte[]>();
                    pendingChunks.put(askey, chunks);
                }
                chunks.add(((ElementImpl)fd).getElementAsBytes(dataElement));
                // Returns 0 when this chunk completes the set and 1 while more are expected: with
                // a total of 3, chunks 0 and 1 give 1 and chunk 2 gives 0. The catches give -1 for
                // a missing field and -2 for data that cannot be converted.
                rc = chunkNum >= totalNum-1 ? 0 : 1;
            }
        }
        catch (NotFoundException e)  {
            LOG.log(Level.FINE, "Bad schema download response", e);
            rc = -1;
        }
        catch (InvalidConversionException e)  {
            LOG.log(Level.FINE, "Failed to get file data", e);
            rc = -2;
        }

        return rc;
    }

    public SchemaHolder getRequestById(long correlationId) {
        Long askey = new Long(correlationId);
        ArrayList<byte[]> chunks = null;
        synchronized (this) {
            // Removing the entry under the lock gives this thread sole use of the chunks, so
            // joining and parsing run without holding it; a second call for the same id gets null.
            chunks = pendingChunks.remove(askey);
        }
        if (chunks == null) return null;
        // Two passes: sum the lengths, then copy each chunk at the running offset. Chunks of 4 and
        // 6 bytes yield a 10-byte array, with the second chunk starting at offset 4.
        int totalLength = 0;
        for (int i = 0; i < chunks.size(); i++) {
            totalLength += chunks.get(i).length;
        }
        int offset = 0;
        byte[] data = new byte[totalLength];
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i);
            System.arraycopy(chunk, 0, data, offset, chunk.length);
            offset += chunk.length;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        BerInput bis = new BerInput(bb);

        SchemaHolder sch = null;
        try {
           sch = ServiceDefinitionParser.loadServiceDefinition(bis);
        } catch (Exception e) {
           LOG.log(Level.SEVERE, "Failed to parse schema", e);
        }

        return sch;
    }

    public void removeRequest(long correlationId) {
        Long askey = new Long(correlationId);
        // Discards a partial download without parsing it.
        synchronized (this) {
            pendingChunks.remove(askey);
        }
    }
}
