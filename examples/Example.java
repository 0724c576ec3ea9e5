/*
 * Runs one walk through the library against a server given by host and port: it starts a consumer
 * session, sends a reference data request, subscribes to two securities, gets a token and
 * authorizes with it, then starts a provider that publishes one message the consumer receives.
 * Each step waits in printUntil for the event that marks it done before the next step starts, so
 * the steps run strictly in order. Both sessions share one options object, and both are stopped at
 * the end.
 */
import com.zentaro.blpapi.AbstractSession;
import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.EventFormatter;
import com.zentaro.blpapi.Identity;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.ProviderSession;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.Service;
import com.zentaro.blpapi.Session;
import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.Subscription;
import com.zentaro.blpapi.SubscriptionList;
import com.zentaro.blpapi.Topic;
import com.zentaro.blpapi.TopicList;

/**
 * What a program does with the library: request and response, subscriptions, a token and an
 * authorization, and a provider publishing to a consumer. Run it against a server with
 * java -cp target/classes examples/Example.java host port
 */
public class Example {

    /**
     * Prints the messages of the session's events until a message or an event of the given type
     * arrives, and returns that event's last message.
     */
    private static Message printUntil(AbstractSession session, String type)
            throws InterruptedException {
        while (true) {
            // Each wait is capped at 10,000 ms, and a TIMEOUT event ends the run with an
            // exception, so a stalled server cannot keep the loop running forever.
            Event event = session.nextEvent(10000);
            if (event.eventType() == Event.EventType.TIMEOUT) {
                throw new IllegalStateException("no " + type + " in time");
            }
            Message found = null;
            for (Message message : event) {
                System.out.println(event.eventType() + ": " + message);
                // A match on either name works, so "RESPONSE" matches the event type while
                // "SessionStarted" matches a message type; a PARTIAL_RESPONSE event matches
                // neither and the loop goes on reading.
                if (message.messageType().toString().equals(type)
                        || event.eventType().toString().equals(type)) {
                    // There is no break, so every message of the event is printed and the last
                    // match is the one returned.
                    found = message;
                }
            }
            if (found != null) {
                return found;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        SessionOptions options = new SessionOptions();
        // args[0] is the host and args[1] the port; with fewer than two arguments the run ends
        // with an exception.
        options.setServerHost(args[0]);
        options.setServerPort(Integer.parseInt(args[1]));
        options.setAuthenticationOptions("AuthenticationMode=APPLICATION_ONLY;"
                + "ApplicationAuthenticationType=APPNAME_AND_KEY;ApplicationName=Feeder");

        Session session = new Session(options);
        session.start();
        // The service is opened only after SessionStarted has been seen.
        printUntil(session, "SessionStarted");

        session.openService("//blp/refdata");
        // getService is called only after ServiceOpened, once the service is there.
        printUntil(session, "ServiceOpened");
        Request request = session.getService("//blp/refdata").createRequest("ReferenceDataRequest");
        // Each append adds one entry, so securities and fields each end up with two values.
        request.append("securities", "IBM US Equity");
        request.append("securities", "MSFT US Equity");
        request.append("fields", "LAST_PRICE");
        request.append("fields", "NAME");
        session.sendRequest(request, new CorrelationID("refdata"));
        printUntil(session, "RESPONSE");

        SubscriptionList subscriptions = new SubscriptionList();
        subscriptions.add(new Subscription("IBM US Equity?fields=LAST_PRICE,BID",
                new CorrelationID("IBM")));
        subscriptions.add(new Subscription("MSFT US Equity?fields=LAST_PRICE,ASK",
                new CorrelationID("MSFT")));
        session.subscribe(subscriptions);
        // Each call returns at the first event holding a MarketDataEvents message, so this waits
        // for four such events, not four messages.
        for (int i = 0; i < 4; ++i) {
            printUntil(session, "MarketDataEvents");
        }
        session.unsubscribe(subscriptions);

        session.generateToken(new CorrelationID("token"));
        // The token element of the success message becomes the token of the authorization request
        // below.
        String token = printUntil(session, "TokenGenerationSuccess").getElementAsString("token");
        session.openService("//blp/apiauth");
        printUntil(session, "ServiceOpened");
        Request authorization = session.getService("//blp/apiauth").createAuthorizationRequest();
        authorization.set("token", token);
        Identity identity = session.createIdentity();
        session.sendAuthorizationRequest(authorization, identity, new CorrelationID("auth"));
        printUntil(session, "AuthorizationSuccess");

        ProviderSession provider = new ProviderSession(options);
        provider.start();
        provider.registerService("//blp/mypub");
        TopicList topics = new TopicList();
        topics.add("//blp/mypub/Alpha", new CorrelationID("Alpha"));
        // Services are not registered here because registerService has already registered
        // //blp/mypub and blocked until that finished.
        provider.createTopics(topics, ProviderSession.ResolveMode.DONT_REGISTER_SERVICES, null);
        // createTopics has blocked until the topic was created, so the message of the single
        // entry, at index 0, is already set.
        Topic topic = provider.getTopic(topics.messageAt(0));

        SubscriptionList published = new SubscriptionList();
        published.add(new Subscription("//blp/mypub/Alpha", new CorrelationID("published")));
        session.subscribe(published);
        // The publish below waits for both the consumer's SubscriptionStarted and the provider's
        // TopicSubscribed.
        printUntil(session, "SubscriptionStarted");
        printUntil(provider, "TopicSubscribed");

        Service service = provider.getService("//blp/mypub");
        Event event = service.createPublishEvent();
        EventFormatter formatter = new EventFormatter(event);
        // The formatter sets values in the message appended last, so appendMessage must come
        // before setElement.
        formatter.appendMessage(Name.getName("PriceEvents"), topic);
        formatter.setElement(Name.getName("PRICE"), 101.5);
        formatter.setElement(Name.getName("SOURCE"), "example");
        provider.publish(event);
        printUntil(session, "PriceEvents");

        provider.stop();
        session.stop();
    }
}
