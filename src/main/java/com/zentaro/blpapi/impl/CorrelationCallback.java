/*
 * Callback interface whose one method receives a CorrelationID.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface CorrelationCallback {
    void onCorrelation(CorrelationID id);
}
