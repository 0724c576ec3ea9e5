package com.zentaro.blpapi.impl;

/**
 * Builds a Value bound to one channel and its connection options.
 */
public interface Factory {
    /** Creates a Value for the given Channel and ConnectionOptions.
     */
    Value create(Channel channel,
            ConnectionOptions connectionOptions);
}
