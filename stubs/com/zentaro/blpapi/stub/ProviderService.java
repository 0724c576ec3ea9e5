/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. Messages are read and written with the library's own protocol
 * objects, header classes and codec, so both sides share one layout.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.EncodingType;
import com.zentaro.blpapi.impl.ErrorCode;
import com.zentaro.blpapi.impl.EventHeader;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.ResultCodeAttributes;
import com.zentaro.blpapi.impl.ResultCodeElement;
import com.zentaro.blpapi.impl.ResultCodeList;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.SequenceNumberElement;
import com.zentaro.blpapi.impl.SubscriptionRequest;
import com.zentaro.blpapi.impl.TopicNameParser;
import com.zentaro.blpapi.impl.UnsubscriptionRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The services that provider sessions register. A provider registers a service's subscriptions
 * (1274, answered 1275) and its request service codes (1278, answered 1279 with one result
 * per code, in order); 1264 gives codes up. Only a service the stand-in holds a definition of gets
 * that far: the provider downloads its schema first (SchemaService).
 * <p>
 * A consumer subscribing to a topic of a registered service (handed over by MktdataService, which
 * takes every subscription request) is kept in a SubscriptionBook of its own; the first consumer
 * of a topic makes the stand-in ask the provider for it (1208 SubscriptionRequest, from sequence
 * number 0), and the provider answers each topic (1209) with its id for the topic. Data the
 * provider publishes (1213) carries those ids; each tick goes on, as it came, to every consumer
 * of its topic under that consumer's stream id. The last consumer of a topic leaving makes the
 * stand-in unsubscribe it at the provider (1210).
 * <p>
 * A request to a registered service code (1214, named for each such code on a handler line of the
 * service's file) goes to the provider under a request id of the stand-in's, and the provider's
 * responses (1215, partial or final) go back to the requester under the request's own id. A
 * request no provider takes is dropped.
 */
public class ProviderService implements MessageHandler {
    static final int SUBSCRIBE = 1208;
    static final int SUBSCRIBE_RESPONSE = 1209;
    static final int UNSUBSCRIBE = 1210;
    static final int SUBSCRIPTION_DATA = 1213;
    static final int UNREGISTER = 1264;
    static final int REGISTER_SERVICE = 1274;
    static final int REGISTER_SERVICE_RESPONSE = 1275;
    static final int REGISTER_REQUEST_SERVICE = 1278;
    static final int REGISTER_REQUEST_SERVICE_RESPONSE = 1279;

    /** A request on its way to a provider: who asked, and the message it came in. */
    private static final class Forwarded {
        final StandInConnection requester;
        final ProtocolMessage request;

        Forwarded(StandInConnection requester, ProtocolMessage request) {
            this.requester = requester;
            this.request = request;
        }
    }

    private final SchemaDefinitions types;
    private final SubscriptionBook book = new SubscriptionBook();
    /** By service name (lower case), the provider that registered its subscriptions. */
    private final Map<String, StandInConnection> services =
            new HashMap<String, StandInConnection>();
    /** By request service code, the provider that registered it. */
    private final Map<Long, StandInConnection> serviceCodes =
            new HashMap<Long, StandInConnection>();
    /** By provider, the topics it answered a subscription of, by its id for them. */
    private final Map<StandInConnection, Map<Long, String>> topicIds =
            new HashMap<StandInConnection, Map<Long, String>>();
    /** By the stand-in's request id, the requests sent on to providers. */
    private final Map<Long, Forwarded> forwarded = new HashMap<Long, Forwarded>();
    private long lastRequestId;

    public ProviderService(ServiceCatalog catalog) {
        types = catalog.findDefinition("provider", "1.0.0.0").getTypes();
    }

    public synchronized void handle(StandInConnection connection, ProtocolMessage message,
            byte[] payload) throws IOException {
        switch (message.getHeaderFlags()) {
        case REGISTER_SERVICE:
            registerService(connection, message, payload);
            break;
        case REGISTER_REQUEST_SERVICE:
            registerRequestService(connection, message, payload);
            break;
        case UNREGISTER:
            unregister(connection, payload);
            break;
        case SUBSCRIBE_RESPONSE:
            subscribed(connection, payload);
            break;
        case SUBSCRIPTION_DATA:
            publish(connection, payload);
            break;
        case StandInConnection.REQUEST:
            request(connection, message, payload);
            break;
        case StandInConnection.RESPONSE:
            response(message, payload);
            break;
        default:
            // 1211, the provider's answer to an unsubscription: nothing follows from it
            break;
        }
    }

    private void registerService(StandInConnection provider, ProtocolMessage message,
            byte[] payload) throws IOException {
        Element request = BerCodec.decode(types, "RegisterServiceRequest", payload);
        services.put(request.getElementAsString("serviceName").toLowerCase(Locale.ROOT), provider);
        ResultCodeAttributes response = new ResultCodeAttributes();
        response.getContent().setResult(ErrorCode.SUCCESS);
        provider.reply(message, REGISTER_SERVICE_RESPONSE, response, false);
    }

    private void registerRequestService(StandInConnection provider, ProtocolMessage message,
            byte[] payload) throws IOException {
        Element codes = BerCodec.decode(types, "RegisterRequestServiceRequest", payload)
                .getElement("list");
        ResultCodeList response = new ResultCodeList();
        for (int i = 0; i < codes.numValues(); i++) {
            serviceCodes.put(codes.getValueAsElement(i).getElementAsInt64("ServiceCode"),
                    provider);
            ResultCodeElement result = new ResultCodeElement();
            result.getContent().setResult(ErrorCode.SUCCESS);
            response.getElements().add(result);
        }
        provider.reply(message, REGISTER_REQUEST_SERVICE_RESPONSE, response, false);
    }

    private void unregister(StandInConnection provider, byte[] payload) throws IOException {
        Element codes = BerCodec.decode(types, "UnregisterRequest", payload).getElement("list");
        for (int i = 0; i < codes.numValues(); i++) {
            Long code = codes.getValueAsElement(i).getElementAsInt64("serviceCode");
            if (serviceCodes.get(code) == provider) {
                serviceCodes.remove(code);
            }
        }
    }

    /**
     * Takes a consumer's subscription to a topic of a registered service: returns the subscriber,
     * with its handle and stream id, or null when no provider registered the topic's service.
     */
    synchronized SubscriptionBook.Subscriber subscribe(StandInConnection consumer, String topic) {
        String key = TopicNameParser.stripQuery(topic);
        StandInConnection provider = services.get(
                TopicNameParser.getServiceName(key).toLowerCase(Locale.ROOT));
        if (provider == null) {
            return null;
        }
        // every field: ticks go on as the provider published them
        SubscriptionBook.Subscriber subscriber = book.add(consumer, key,
                Collections.<String>emptyList());
        if (book.subscribers(key).size() == 1) {
            SubscriptionRequest request = new SubscriptionRequest();
            request.topics().add(key);
            // from sequence number 0: the provider sends what it holds of the topic first
            request.sequenceNumbers().add(new SequenceNumberElement());
            try {
                ProtocolMessage header = new ProtocolMessage(SUBSCRIBE, 0);
                header.setType(EncodingType.BER);
                header.setEncodedValue(++lastRequestId);
                provider.send(header, BerCodec.encode(request));
            } catch (IOException e) {
                // the provider went away
                forget(provider);
                book.remove(consumer, subscriber.getHandle());
                return null;
            }
        }
        return subscriber;
    }

    /**
     * Drops a consumer's subscription by handle, if it is one of a provider's topic; the last
     * consumer of a topic leaving unsubscribes it at the provider. False if it was not.
     */
    synchronized boolean unsubscribe(StandInConnection consumer, long handle) {
        SubscriptionBook.Subscriber subscriber = book.remove(consumer, handle);
        if (subscriber == null) {
            return false;
        }
        String topic = subscriber.getTopic();
        if (book.subscribers(topic).isEmpty()) {
            for (Map.Entry<StandInConnection, Map<Long, String>> ids : topicIds.entrySet()) {
                for (Map.Entry<Long, String> id : ids.getValue().entrySet()) {
                    if (id.getValue().equals(topic)) {
                        UnsubscriptionRequest request = new UnsubscriptionRequest();
                        request.topicIds().add(id.getKey());
                        ProtocolMessage header = new ProtocolMessage(UNSUBSCRIBE, 0);
                        header.setType(EncodingType.BER);
                        header.setEncodedValue(++lastRequestId);
                        try {
                            ids.getKey().send(header, BerCodec.encode(request));
                        } catch (IOException e) {
                            // the provider went away; nothing to stop
                        }
                        ids.getValue().remove(id.getKey());
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /** A provider's answer to a subscription: notes its id for each topic it took. */
    private void subscribed(StandInConnection provider, byte[] payload) throws IOException {
        Element topics = BerCodec.decode(types, "TopicSubscriptionResponse", payload)
                .getElement("topics");
        for (int i = 0; i < topics.numValues(); i++) {
            Element status = topics.getValueAsElement(i);
            if (status.hasElement("topicId")
                    && status.getElement("status").getElementAsInt32("code") == 0) {
                Map<Long, String> ids = topicIds.get(provider);
                if (ids == null) {
                    ids = new HashMap<Long, String>();
                    topicIds.put(provider, ids);
                }
                ids.put(status.getElementAsInt64("topicId"),
                        TopicNameParser.stripQuery(status.getElementAsString("topic")));
            }
        }
    }

    /**
     * Data a provider published: each tick to every consumer of its topic, as it came but for the
     * stream id; the ticks going to one consumer go in one message.
     */
    private void publish(StandInConnection provider, byte[] payload) throws IOException {
        Map<Long, String> ids = topicIds.get(provider);
        ByteBuffer in = ByteBuffer.wrap(payload);
        // the header count, then the number of ticks
        in.getInt();
        int count = in.getInt();
        Map<StandInConnection, List<byte[]>> ticks =
                new LinkedHashMap<StandInConnection, List<byte[]>>();
        for (int i = 0; i < count; i++) {
            int start = in.position();
            EventHeader header = new EventHeader();
            header.readFrom(new BerInput(in.duplicate()));
            byte[] tick = new byte[header.length()];
            in.get(tick);
            // the first 8 bytes carry the provider's id of the topic
            String topic = ids == null ? null : ids.get(ByteBuffer.wrap(payload, start, 8).getLong());
            if (topic == null) {
                continue;
            }
            for (SubscriptionBook.Subscriber subscriber : book.subscribers(topic)) {
                byte[] copy = tick.clone();
                ByteBuffer.wrap(copy).putLong(subscriber.getStreamId());
                List<byte[]> list = ticks.get(subscriber.getConnection());
                if (list == null) {
                    list = new ArrayList<byte[]>();
                    ticks.put(subscriber.getConnection(), list);
                }
                list.add(copy);
            }
        }
        for (Map.Entry<StandInConnection, List<byte[]>> message : ticks.entrySet()) {
            int size = 8;
            for (byte[] tick : message.getValue()) {
                size += tick.length;
            }
            ByteBuffer out = ByteBuffer.allocate(size);
            out.putInt(0);
            out.putInt(message.getValue().size());
            for (byte[] tick : message.getValue()) {
                out.put(tick);
            }
            ProtocolMessage header = new ProtocolMessage(SUBSCRIPTION_DATA, 0);
            header.setType(EncodingType.STRUCT);
            try {
                message.getKey().send(header, out.array());
            } catch (IOException e) {
                book.removeAll(message.getKey());
            }
        }
    }

    /** A consumer's request to a registered service code: on to its provider. */
    private void request(StandInConnection requester, ProtocolMessage message, byte[] payload)
            throws IOException {
        StandInConnection provider = serviceCodes.get(message.getLength());
        if (provider == null) {
            return;
        }
        long id = ++lastRequestId;
        ProtocolMessage header = new ProtocolMessage(StandInConnection.REQUEST,
                message.getLength());
        header.setType(EncodingType.BER);
        header.setEncodedValue(id);
        try {
            provider.send(header, payload);
        } catch (IOException e) {
            forget(provider);
            return;
        }
        forwarded.put(id, new Forwarded(requester, message));
    }

    /** A provider's response: back to the requester, under the id of its request. */
    private void response(ProtocolMessage message, byte[] payload) {
        boolean partial = (message.getSchemaId() & 1) != 0;
        Forwarded request = partial ? forwarded.get(message.getEncodedValue())
                : forwarded.remove(message.getEncodedValue());
        if (request == null) {
            return;
        }
        ProtocolMessage header = new ProtocolMessage(StandInConnection.RESPONSE,
                request.request.getLength());
        header.setEncodedValue(request.request.getEncodedValue());
        header.setType(EncodingType.BER);
        header.setFlags((short) (partial ? 1 : 0));
        try {
            request.requester.send(header, payload);
        } catch (IOException e) {
            // the requester went away
        }
    }

    /** Drops what a provider that went away had registered. */
    private void forget(StandInConnection provider) {
        services.values().removeAll(Collections.singleton(provider));
        serviceCodes.values().removeAll(Collections.singleton(provider));
        topicIds.remove(provider);
    }
}
