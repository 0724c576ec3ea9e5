/*
 * Callback interface through which a CorrelationID is passed to an observer.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface CorrelationObserver {
    void onCorrelation(CorrelationID cid);
}
