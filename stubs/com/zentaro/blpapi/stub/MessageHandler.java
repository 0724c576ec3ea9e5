/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.ProtocolMessage;

import java.io.IOException;

/**
 * Answers the messages of one kind a client sends. A handler is named on a "handler" line of a
 * file in services/ (see ServiceCatalog) with the message types and service codes it takes; it
 * has a public constructor taking the ServiceCatalog. One instance serves every line naming its
 * class and every connection, from each connection's own thread.
 */
public interface MessageHandler {

    /**
     * @param connection where the message came from; answers go back through it
     * @param message the prolog, request id and options of the message
     * @param payload the payload, padding left out
     */
    void handle(StandInConnection connection, ProtocolMessage message, byte[] payload)
            throws IOException;
}
