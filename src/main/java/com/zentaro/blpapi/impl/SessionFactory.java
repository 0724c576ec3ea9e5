package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.util.concurrent.ExecutorService;

/**
 * Creates the Channel for one session from the dispatcher, server addresses, client mode, retry
 * counts and send threshold passed in.
 */
public interface SessionFactory {
    Channel createSession(Channel.Options out_options,
            CompositeId.IntId id,
            EventDispatcher dispatcher,
            ProcessType processType,
            String serverAddresses,
            SessionOptions.ClientMode clientMode,
            int numStartAttempts,
            int autoRestartOnDisconnection,
            SessionPlatform.MessageFilter messageFilter,
            ExecutorService executorService,
            int sendMessageThreshold);
}
