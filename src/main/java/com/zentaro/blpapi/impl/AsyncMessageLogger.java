/*
 * Writes message, correlation, event and subscription details at INFO level to an AsyncLogger, and
 * can also log a message event's messages on a background dispatcher. The static helpers build a
 * text entry and return at once when the logger is null. logAsync creates one
 * ThreadPoolEventDispatcher the first time it is needed, then submits a task per event. Each task
 * walks a copy of the event's messages and logs each message through the logger held by that
 * message's service. Nothing is logged while the registry's active count is zero or less.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.MessageIterator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class AsyncMessageLogger {

    /**
     * Registry whose active count decides whether logAsync does any work, both when called and
     * again when the task runs.
     */
    private HandleRegistry session;
    
    /**
     * Created and started on the first logAsync call that sees a positive active count; it stays
     * null if construction throws IOException.
     */
    private ThreadPoolEventDispatcher worker = null;
    
    public AsyncMessageLogger(HandleRegistry session) {
        this.session = session;
    }

    /**
     * Synchronized so that checking and creating the dispatcher happens for one caller at a time
     * and only one dispatcher is started. The argument must be a MessageEvent, or the cast throws
     * ClassCastException. If construction fails, worker stays null, this call logs nothing, and
     * the next call tries again.
     */
    public synchronized void logAsync(final EventBase e)
    {  
        final MessageEvent messageEvent = (MessageEvent)e;
        if (session.getActiveCount() > 0) {
            if (worker == null) {
                try {
                    worker = new ThreadPoolEventDispatcher();
                } 
                catch (IOException ex) {
                    /* worker stays unset */
                }
                if (worker != null) {
                    worker.start();
                }
            }
            if (worker != null) {
                Callable<Void> task = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The count is checked again because the task runs later on the dispatcher
                        // and the count may have dropped by then.
                        if (session.getActiveCount() <= 0) {
                            return null;    // short-circuit more expensive task
                        }
                        // The task iterates the copy made by createMessageCopy, not the event's
                        // own iterator.
                        SubscriptionIterator mc = messageEvent.createMessageCopy();
                        while (mc.isValid()) {
                            final EventImpl m = mc.current();
                            if (m != null) {
                                // Every message's service must be a RequestMessage, or this throws
                                // ClassCastException. A null message logger is skipped by logMessage.
                                logMessage(((RequestMessage)m.service()).getMessageLogger(), m);
                            }  
                            mc.next();
                        }
                        return null;
                    }
                };
                worker.submit(task);
            }
        }
    }
        
    /* Logs the message if log is not null */
    public static void logMessage(AsyncLogger log, Message msg) {
        // Entry layout: "Correlation ID: <hash>" and a line separator when an ID is present, then
        // the topic and a space when the topic is non-empty, then the printed message. For
        // example, hash 42 and topic "T" give "Correlation ID: 42", a new line, then "T " followed
        // by the message text. The ID's hashCode is logged, not the ID itself.
        if (log == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        if (msg.correlationID() != null)  {
            sw.write("Correlation ID: " + msg.correlationID().hashCode());
            sw.write(AsyncLogger.lineSeparator);
        }
        if (msg.topicName() != null && msg.topicName().length() > 0) {
            sw.write(msg.topicName());
            sw.write(" ");
        }
        try {
            msg.print(sw);
        } 
        catch (IOException e) {
            // can't happen because sw will never throw exceptions;
        }
        log.log(Level.INFO, sw.toString());    
    }

    /* Logs the correlation id and context if log is not null */
    public static void logCorrelation(
            AsyncLogger log, CorrelationID cid, String context
    )
    {
        if (log == null) {
            return;
        }
        log.log(
                Level.INFO, 
                "Correlation ID: " + cid.hashCode()+ AsyncLogger.lineSeparator + context
                        );    
    }

    /* Logs the message in the event if log is not null */
    public static void logEvent(AsyncLogger log, EventBase event) {
        if (log == null)  {
            return;
        }
        if (event == null) {
            return;
        }
        // Logs one entry per message, in iterator order. A null event is ignored.
        MessageIterator msgIter = event.messageIterator();
        while (msgIter.hasNext()) {
            logMessage(log, msgIter.next());
        }   
    }

    /* Logs the subscriptions if log is not null */
    public static void logSubscriptions(
            AsyncLogger log, List<Subscription2> subs) {
        if (log == null)  {
            return;
        }
        // A single entry lists every subscription. For two subscriptions it reads "Making 2
        // subscriptions:", then for each one a new line, its correlation ID hash, a new line and
        // its service name. An empty list gives only "Making 0 subscriptions:".
        StringBuilder sb = new StringBuilder();
        sb.append("Making ");
        sb.append(subs.size());
        sb.append(" subscriptions:");
        for (int i = 0; i < subs.size(); i++) {
            sb.append(AsyncLogger.lineSeparator);
            sb.append("Correlation ID: ");
            sb.append(subs.get(i).getCorrelationId().hashCode());
            sb.append(AsyncLogger.lineSeparator);
            sb.append(subs.get(i).getServiceName());
        }
        log.log(Level.INFO, sb.toString());
    }
}
