/*
 * Pairs a selectable channel with the ReadyListener to be told about it; both fields are public
 * and mutable.
 */
package com.zentaro.blpapi.impl;

import java.nio.channels.SelectableChannel;

class ChannelRegistration {
    public SelectableChannel channel;
    public ReadyListener     handler;

    public ChannelRegistration(SelectableChannel channel, ReadyListener handler) {
        this.channel = channel;
        this.handler = handler;
    }
}
