/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.BinaryElement;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.TypedIdentifier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * //blp/refdata's ReferenceDataRequest: looks each requested security and field up in the data
 * table and answers with one ReferenceDataResponse per security, in request order; every part but
 * the last is sent as partial (a request without securities gets one empty response). A security
 * or field the table does not hold is reported inside the response (securityError,
 * fieldExceptions).
 * <p>
 * Requests are answered on a worker thread, so the connection goes on reading meanwhile. Looking
 * up one security takes the delay set with setDelay (none by default). A request carrying a
 * timeout option (type 2, milliseconds; the operation's timeout in refdata.txt) that is not
 * answered in full by then ends with a failure message (type 956) carrying option 2049 = -2199,
 * "timed out at backend"; the parts already sent stay sent.
 */
public class RefdataService implements MessageHandler {
    /** ErrorInfo code of a security the table does not hold. */
    static final int UNKNOWN_SECURITY = 1;
    /** ErrorInfo code of a field the table holds no value of for the security. */
    static final int UNKNOWN_FIELD = 2;
    static final int FAILURE = 956;
    static final int TIMEOUT_OPTION = 2;
    static final int ERROR_OPTION = 2049;
    static final int TIMED_OUT_AT_BACKEND = -2199;

    private final SchemaDefinitions types;
    private final DataTable table;
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stand-in refdata");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile long delayMillis;

    public RefdataService(ServiceCatalog catalog) throws IOException {
        types = catalog.findService("//blp/refdata").getTypes();
        table = DataTable.load();
    }

    /** How long looking up one security takes, from now on. */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    public void handle(final StandInConnection connection, final ProtocolMessage message,
            byte[] payload) throws IOException {
        final ElementImpl request = BerCodec.decode(types, "ReferenceDataRequest", payload);
        final long deadline = deadline(message);
        workers.execute(new Runnable() {
            public void run() {
                try {
                    answer(connection, message, request, deadline);
                } catch (IOException e) {
                    // the client went away
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /** When the request's timeout option runs out, or Long.MAX_VALUE without one. */
    private static long deadline(ProtocolMessage message) throws IOException {
        BinaryElement option = message.findByType(TIMEOUT_OPTION);
        if (option == null) {
            return Long.MAX_VALUE;
        }
        int timeout = new BerInput(ByteBuffer.wrap(option.getPayload())).readInt();
        return System.currentTimeMillis() + timeout;
    }

    private void answer(StandInConnection connection, ProtocolMessage message,
            ElementImpl request, long deadline) throws IOException, InterruptedException {
        Element securities = request.getElement("securities");
        Element fields = request.getElement("fields");
        if (securities.numValues() == 0) {
            connection.reply(message, StandInConnection.RESPONSE,
                    (Resettable) BerCodec.create(types, "ReferenceDataResponse"), false);
            return;
        }
        for (int i = 0; i < securities.numValues(); i++) {
            long now = System.currentTimeMillis();
            Thread.sleep(Math.max(0, Math.min(delayMillis, deadline - now)));
            if (delayMillis > deadline - now) {
                timedOut(connection, message);
                return;
            }
            ElementImpl response = BerCodec.create(types, "ReferenceDataResponse");
            lookUp(securities.getValueAsString(i), fields,
                    ((ElementImpl) response.getElement("securityData")).appendElement());
            connection.reply(message, StandInConnection.RESPONSE, (Resettable) response,
                    i < securities.numValues() - 1);
        }
    }

    private void lookUp(String security, Element fields, Element data) {
        data.setElement("security", security);
        if (!table.hasSecurity(security)) {
            error(data.getElement("securityError"), UNKNOWN_SECURITY, "BAD_SEC",
                    "Unknown security " + security);
            return;
        }
        for (int i = 0; i < fields.numValues(); i++) {
            String field = fields.getValueAsString(i);
            String value = table.getValue(security, field);
            if (value != null) {
                Element item = ((ElementImpl) data.getElement("fieldData")).appendElement();
                item.setElement("field", field);
                item.setElement("value", value);
            } else {
                Element item = ((ElementImpl) data.getElement("fieldExceptions")).appendElement();
                item.setElement("field", field);
                error(item.getElement("errorInfo"), UNKNOWN_FIELD, "BAD_FLD",
                        "Unknown field " + field + " for " + security);
            }
        }
    }

    private static void error(Element info, int code, String category, String text) {
        info.setElement("code", code);
        info.setElement("category", category);
        info.setElement("message", text);
    }

    /** The failure message ending a request the backend could not answer in time. */
    private static void timedOut(StandInConnection connection, ProtocolMessage request)
            throws IOException {
        ProtocolMessage failure = new ProtocolMessage(FAILURE, request.getLength());
        failure.setEncodedValue(request.getEncodedValue());
        failure.addField(new TypedIdentifier(ERROR_OPTION, 1) {
            @Override
            public void writeTo(ChunkedByteOutput out) throws IOException {
                super.writeTo(out);
                out.writeInt(TIMED_OUT_AT_BACKEND);
            }
        });
        connection.send(failure, new byte[0]);
    }
}
