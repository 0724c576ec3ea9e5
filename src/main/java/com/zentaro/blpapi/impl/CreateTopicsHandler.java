/*
 * Relays the outcome of a topic-creation request to an optional MessageSink. onMessage first
 * checks the request status. Timeout, I/O-error and failed statuses become a single final result.
 * Any other status hands the buffer to processResponse, which decodes a list of subscription
 * statuses, forwards one detail per entry and then reports a final result. The low bit of the
 * message's schema id marks a partial response; a partial response does not report the final
 * SUCCESS, so later messages can add more details. Both finish and handleMessage set the complete
 * flag under lock before they notify the sink.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateTopicsHandler 
    implements AbstractEventSender.EventCallback
{
    /**
     * Monitor that guards complete; signalComplete wakes every thread waiting on it.
     */
    private final Object lock = new Object();
    private final MessageSink listener;
    /**
     * Set once a final result is reported and never cleared in this class.
     */
    private boolean complete;
    private static final Logger LOGGER = LoggerFactory.getLogger(
                                                            "blpapi.CreateTopicsHandle");
    /**
     * listener may be null; the forwarding methods then only update completion state and drop the
     * results.
     */
    CreateTopicsHandler(MessageSink listener) {
        this.listener = listener;
        this.complete = false;
    }
    
    private void signalComplete() {
        synchronized(lock) {
            complete = true;
            lock.notifyAll();
        }
    }

    /**
     * For a final, non-partial response this runs from processResponse only; onMessage runs it for
     * a final response marked partial.
     */
    public void finish() {
        signalComplete();
        
        if(listener != null) {
            listener.handleMessage(OperationResult.SUCCESS);
        }
    }

    public void handleMessageDetails(int index,
                                     OperationResult result,
                                     long topicId,
                                     boolean activated,
                                     Integer lastTickSequence) {
        // Checked only when assertions are enabled; the index comes from the decoded status entry.
        assert 0 <= index;
        if(listener != null) {
            listener.handleMessageDetails(index, 
                                          result,
                                          topicId, 
                                          activated, 
                                          lastTickSequence);
        }
    }
    
    public void handleMessage(OperationResult result) {
        signalComplete();
        if(listener != null) {
            listener.handleMessage(result);
        }
    }
    
    public void processResponse(ProtocolMessage message, ByteBuffer buffer) {
        // Only the low bit of the schema id counts: id 5 (binary 101) is partial, while id 4 is a
        // final response.
        final boolean isPartial = (message.getSchemaId() & 0x1) != 0;
        
        final BerInput berInput 
        = new BerInput(buffer);
        final SubscriptionStatusList seq 
        = new SubscriptionStatusList();
        
        try {
            // Fills seq from the buffer; if an IOException occurs here, no detail has been
            // forwarded yet.
            SchemaEncodeHelper.encode(berInput, seq);
        }
        catch(IOException e) {
            LOGGER.log(Level.WARNING, 
                       "failed to decode : " 
                       + MessageTypeNames.toString(1261),
                       e);
            
            // A partial response that fails to decode reports nothing, so the request stays open
            // for later messages; only a final response turns the failure into a final result.
            if(!isPartial) {
                handleMessage(new OperationResult(-1, 
                                                  "failed to decode " + MessageTypeNames.toString(1261),
                                                  "LookupTopicHandle", 
                                                  "IO_ERROR",
                                                  "onResponseReceivedFailed"));
            }
            return;
        }
        
        // The guard avoids building the formatted string when FINER logging is off.
        if(LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("CreateTopicResponse = " 
                         + MessageFormatter.formatMessage(seq));
        }
        
        final List<SubscriptionStatus> statusList 
        = seq.getItems();
        // Forwards entries in decoded order; each entry gets its own result, built from that
        // entry's error info.
        for(SubscriptionStatus status : statusList ) {
            final OperationResult result 
            = new OperationResult(status.getErrorInfo());
            
            handleMessageDetails(status.getRequestIndex(), 
                                 result,
                                 status.getTopicId(),
                                 status.isActivated(),
                                 status.getLastTickSequence());
        }
        
        if(!isPartial) {
            finish();
        }
    }
    
    public void onMessage(RequestStatus status, ProtocolMessage message, ByteBuffer buffer) {
        // These three statuses carry no response body to decode.
        if(status != RequestStatus.TIMEOUT
           && status != RequestStatus.IO_ERROR
           && status != RequestStatus.FAILED) {
            
            processResponse(message, buffer);
            
            // processResponse already finishes a non-partial response, so this branch only covers
            // a final response whose schema id still has the partial bit set.
            if(status == RequestStatus.FINAL_RESPONSE
               && (message.getSchemaId() & 0x1) != 0) {
                finish();
            }
        }
        else {
        	// The status ordinal becomes the result through OperationResult.of.
        	handleMessage(OperationResult.of(status.ordinal()));
        }
    }
}
