/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. Requests and answers are read and written with the library's own
 * protocol objects and codec, so both sides share one layout.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaTypeDefinition;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.DataDictionaryInfo;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.EncodingType;
import com.zentaro.blpapi.impl.ErrorCode;
import com.zentaro.blpapi.impl.MessageEncoder;
import com.zentaro.blpapi.impl.ProtocolMessage;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.ResubscriptionAttributes;
import com.zentaro.blpapi.impl.ResubscriptionEntry;
import com.zentaro.blpapi.impl.ResubscriptionInfo;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.SchemaEncodeHelper;
import com.zentaro.blpapi.impl.SubscriptionResultContainer;
import com.zentaro.blpapi.impl.SubscriptionResultList;
import com.zentaro.blpapi.impl.SubscriptionStatusInfo;
import com.zentaro.blpapi.impl.TopicNameParser;
import com.zentaro.blpapi.impl.UnsubscriptionResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * //blp/mktdata: subscriptions to the securities of the data table data/securities.csv (columns
 * security,field,value). A topic is "//blp/mktdata/[ticker/]&lt;security&gt;[?fields=A,B...]";
 * other options after the '?' are taken and ignored. Each topic of a subscribe request is answered
 * (one the table does not hold, or naming a field the event does not carry, fails with the reason),
 * then each subscription gets a data tick with the values of its fields, and a further tick of a
 * field whenever its value changes: while a security has subscribers, its LAST_PRICE steps up by
 * 0.01 every STEP_MILLIS, at most MAX_STEPS times. Unsubscribe stops a subscription's ticks;
 * resubscribe points it at a new topic and fields, under a new stream id, and sends a fresh tick.
 * Who is subscribed to what is kept in a SubscriptionBook. Every subscription request comes here;
 * a topic of another service goes to ProviderService, for the provider that registered the
 * service (it fails when none did), and so does the unsubscription of such a topic.
 */
public class MktdataService implements MessageHandler {
    static final int SUBSCRIBE = 1208;
    static final int SUBSCRIBE_RESPONSE = 1209;
    static final int UNSUBSCRIBE = 1210;
    static final int UNSUBSCRIBE_RESPONSE = 1211;
    static final int SUBSCRIPTION_DATA = 1213;
    static final int RESUBSCRIBE = 1216;
    static final int RESUBSCRIBE_RESPONSE = 1217;

    static final String SERVICE = "//blp/mktdata";
    /** The event of services/mktdata.txt the ticks carry, and its eventId there. */
    static final String EVENT = "MarketDataEvents";
    static final int EVENT_ID = 1;
    static final String STEPPED_FIELD = "LAST_PRICE";
    static final BigDecimal STEP = new BigDecimal("0.01");
    static final long STEP_MILLIS = 100;
    static final int MAX_STEPS = 30;
    static final String SOURCE = "stand-in";

    private final SchemaDefinitions types;
    private final SchemaTypeDefinition eventType;
    private final SubscriptionBook book = new SubscriptionBook();
    /** By security, its fields' current values; guarded by book. */
    private final Map<String, Map<String, String>> values;
    /** By security, how often its LAST_PRICE has stepped; guarded by book. */
    private final Map<String, Integer> steps = new HashMap<String, Integer>();
    private final ScheduledThreadPoolExecutor timer;
    private ScheduledFuture<?> ticker;

    public MktdataService(ServiceCatalog catalog) throws IOException {
        types = catalog.findService(SERVICE).getTypes();
        eventType = BerCodec.create(types, EVENT).typeDefinition();
        values = DataTable.load().bySecurity();
        timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in mktdata ticks");
                t.setDaemon(true);
                return t;
            }
        });
        // the thread ends while no ticker runs
        timer.setKeepAliveTime(1, TimeUnit.SECONDS);
        timer.allowCoreThreadTimeOut(true);
    }

    public void handle(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException {
        synchronized (book) {
            switch (message.getHeaderFlags()) {
            case SUBSCRIBE:
                subscribe(connection, message, payload);
                break;
            case UNSUBSCRIBE:
                unsubscribe(connection, message, payload);
                break;
            case RESUBSCRIBE:
                resubscribe(connection, message, payload);
                break;
            default:
                break;
            }
        }
    }

    private void subscribe(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException {
        DataDictionaryInfo request = new DataDictionaryInfo();
        decode(payload, request);
        SubscriptionResultContainer response = new SubscriptionResultContainer();
        List<SubscriptionBook.Subscriber> started = new ArrayList<SubscriptionBook.Subscriber>();
        for (String topic : request.getTopicStringList()) {
            SubscriptionStatusInfo result = new SubscriptionStatusInfo();
            result.setTopicString(topic);
            String service = service(topic);
            if (service != null && !service.equalsIgnoreCase(SERVICE)) {
                // a topic of another service: a provider's, if one registered it
                SubscriptionBook.Subscriber subscriber = connection.getServer()
                        .getHandler(ProviderService.class).subscribe(connection, topic);
                if (subscriber == null) {
                    fail(result, ErrorCode.SERVICE_NOT_AVAILABLE, "NO_PROVIDER",
                            "No provider of " + service);
                } else {
                    result.getResult().setResult(ErrorCode.SUCCESS);
                    result.setSubscriptionStreamId(subscriber.getStreamId());
                    result.setSubscriptionHandle(subscriber.getHandle());
                }
            } else if (check(topic, result)) {
                SubscriptionBook.Subscriber subscriber = book.add(connection,
                        TopicNameParser.stripQuery(topic), fields(topic));
                result.setSubscriptionStreamId(subscriber.getStreamId());
                result.setSubscriptionHandle(subscriber.getHandle());
                started.add(subscriber);
            }
            response.getSubscriptionResults().add(result);
        }
        connection.reply(message, SUBSCRIBE_RESPONSE, response, false);
        send(started, null);
        startTicker();
    }

    private void unsubscribe(StandInConnection connection, ProtocolMessage message,
            byte[] payload) throws IOException {
        SubscriptionResultList request = new SubscriptionResultList();
        decode(payload, request);
        for (Long handle : request.getResults()) {
            if (book.remove(connection, handle) == null) {
                connection.getServer().getHandler(ProviderService.class)
                        .unsubscribe(connection, handle);
            }
        }
        connection.reply(message, UNSUBSCRIBE_RESPONSE, new UnsubscriptionResponse(), false);
    }

    private void resubscribe(StandInConnection connection, ProtocolMessage message,
            byte[] payload) throws IOException {
        ResubscriptionInfo request = new ResubscriptionInfo();
        decode(payload, request);
        ResubscriptionAttributes response = new ResubscriptionAttributes();
        List<SubscriptionBook.Subscriber> changed = new ArrayList<SubscriptionBook.Subscriber>();
        for (ResubscriptionEntry entry : request.getResubscriptionList()) {
            String topic = entry.getTopic();
            SubscriptionStatusInfo result = new SubscriptionStatusInfo();
            result.setTopicString(topic);
            result.setSubscriptionHandle(entry.getSubscriptionHandle());
            SubscriptionBook.Subscriber subscriber =
                    book.find(connection, entry.getSubscriptionHandle());
            if (subscriber == null) {
                fail(result, ErrorCode.INVALID_SUBSCRIPTION, "NO_SUBSCRIPTION",
                        "No subscription " + entry.getSubscriptionHandle());
            } else if (check(topic, result)) {
                book.change(subscriber, TopicNameParser.stripQuery(topic), fields(topic));
                result.setSubscriptionStreamId(subscriber.getStreamId());
                changed.add(subscriber);
            }
            response.getResubscriptionResults().add(result);
        }
        connection.reply(message, RESUBSCRIBE_RESPONSE, response, false);
        send(changed, null);
        startTicker();
    }

    /**
     * True, with SUCCESS set in the result, when the table holds the topic's security and the
     * event carries its fields; else sets the failure in the result.
     */
    private boolean check(String topic, SubscriptionStatusInfo result) {
        String security = security(topic);
        if (security == null || !values.containsKey(security)) {
            fail(result, ErrorCode.INVALID_SECURITY_KEY, "BAD_SEC",
                    "Unknown security " + (security == null ? topic : security));
            return false;
        }
        for (String field : fields(topic)) {
            if (!eventType.hasElementDefinition(Name.getName(field))) {
                fail(result, ErrorCode.INVALID_REALTIME_FIELD, "BAD_FLD", "Unknown field " + field);
                return false;
            }
        }
        result.getResult().setResult(ErrorCode.SUCCESS);
        return true;
    }

    private static void fail(SubscriptionStatusInfo result, ErrorCode code, String category,
            String text) {
        result.getResult().setResult(code);
        result.getResult().setCategory(category);
        result.getResult().setResultText(text);
        result.getResult().setSourceId(SOURCE);
    }

    /** The service of a topic, or null if it names none. */
    static String service(String topic) {
        try {
            return TopicNameParser.getServiceName(topic);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The security of a topic: the path after the service, without "ticker/"; null if none. */
    static String security(String topic) {
        String path;
        try {
            path = TopicNameParser.stripQuery(TopicNameParser.getTopicName(topic));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return path.startsWith("ticker/") ? path.substring("ticker/".length()) : path;
    }

    /** The fields a topic names after "fields="; empty for every field. */
    static List<String> fields(String topic) {
        int query = topic.indexOf('?');
        if (query >= 0) {
            for (String option : topic.substring(query + 1).split("&")) {
                if (option.startsWith("fields=")) {
                    return Arrays.asList(option.substring("fields=".length()).split(","));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Sends subscribers one data tick each, with the current values of their fields (every field
     * of the event when they named none) that the table holds, only the one named when only is
     * not null; the ticks going to one connection go in one message. A connection that went away
     * loses its subscriptions.
     */
    private void send(List<SubscriptionBook.Subscriber> subscribers, String only) {
        Map<StandInConnection, MessageEncoder> messages =
                new LinkedHashMap<StandInConnection, MessageEncoder>();
        try {
            for (SubscriptionBook.Subscriber subscriber : subscribers) {
                ElementImpl event = BerCodec.create(types, EVENT);
                boolean any = false;
                for (Map.Entry<String, String> value
                        : values.get(security(subscriber.getTopic())).entrySet()) {
                    String field = value.getKey();
                    boolean wanted = subscriber.getFields().isEmpty()
                            ? eventType.hasElementDefinition(Name.getName(field))
                            : subscriber.getFields().contains(field);
                    if (wanted && (only == null || only.equals(field))) {
                        set(event, field, value.getValue());
                        any = true;
                    }
                }
                if (any) {
                    MessageEncoder ticks = messages.get(subscriber.getConnection());
                    if (ticks == null) {
                        ticks = new MessageEncoder();
                        messages.put(subscriber.getConnection(), ticks);
                    }
                    long stream = subscriber.getStreamId();
                    ticks.appendComplexElement((int) (stream >>> 32), (int) stream, 0, EVENT_ID,
                            null, (Resettable) event);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<StandInConnection, MessageEncoder> message : messages.entrySet()) {
            try {
                ProtocolMessage header = new ProtocolMessage(SUBSCRIPTION_DATA, 0);
                header.setType(EncodingType.STRUCT);
                message.getKey().send(header, join(message.getValue().getBuffers()));
            } catch (IOException e) {
                book.removeAll(message.getKey());
            }
        }
    }

    private void set(ElementImpl event, String field, String value) {
        Schema.Datatype datatype = event.getElement(field).datatype();
        if (datatype == Schema.Datatype.FLOAT64) {
            event.setElement(field, Double.parseDouble(value));
        } else if (datatype == Schema.Datatype.INT64) {
            event.setElement(field, Long.parseLong(value));
        } else {
            event.setElement(field, value);
        }
    }

    /** Runs the price steps while anything is subscribed; called holding book. */
    private void startTicker() {
        if (ticker == null && !book.isEmpty()) {
            ticker = timer.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    step();
                }
            }, STEP_MILLIS, STEP_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Steps the LAST_PRICE of each subscribed security that has one and has steps left, and
     * sends the new value to its subscribers of that field. Stops when nothing stepped.
     */
    private void step() {
        synchronized (book) {
            Map<String, List<SubscriptionBook.Subscriber>> bySecurity =
                    new LinkedHashMap<String, List<SubscriptionBook.Subscriber>>();
            for (String topic : book.topics()) {
                String security = security(topic);
                if (!bySecurity.containsKey(security)) {
                    bySecurity.put(security, new ArrayList<SubscriptionBook.Subscriber>());
                }
                bySecurity.get(security).addAll(book.subscribers(topic));
            }
            List<SubscriptionBook.Subscriber> ticked = new ArrayList<SubscriptionBook.Subscriber>();
            for (Map.Entry<String, List<SubscriptionBook.Subscriber>> e : bySecurity.entrySet()) {
                Map<String, String> current = values.get(e.getKey());
                Integer count = steps.get(e.getKey());
                String price = current.get(STEPPED_FIELD);
                if (price == null || (count != null && count >= MAX_STEPS)) {
                    continue;
                }
                current.put(STEPPED_FIELD, new BigDecimal(price).add(STEP).toPlainString());
                steps.put(e.getKey(), count == null ? 1 : count + 1);
                ticked.addAll(e.getValue());
            }
            send(ticked, STEPPED_FIELD);
            if (ticked.isEmpty()) {
                ticker.cancel(false);
                ticker = null;
            }
        }
    }

    private static byte[] join(ByteBuffer[] buffers) {
        int size = 0;
        for (ByteBuffer b : buffers) {
            size += b.remaining();
        }
        ByteBuffer all = ByteBuffer.allocate(size);
        for (ByteBuffer b : buffers) {
            all.put(b.duplicate());
        }
        return all.array();
    }

    private static void decode(byte[] payload, Resettable request) throws IOException {
        // SchemaEncodeHelper.encode is the decoder
        SchemaEncodeHelper.encode(new BerInput(ByteBuffer.wrap(payload)), request);
    }
}
