/*
 * Callback interface whose one method receives a CorrelationID to cancel.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface CancelCallback {
    void cancel(CorrelationID id);
}
