/*
 * Callback that receives correlation IDs together with their associated message objects.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

public interface CorrelationMessageHandler {
    void notifyCorrelated(List<CorrelationID> cids, List<TypedIdentifier> data);
}
