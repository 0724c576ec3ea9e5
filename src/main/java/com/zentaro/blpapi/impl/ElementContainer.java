/*
 * Declares a resettable holder of a value list that can encode its values and add new ones.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;

public interface ElementContainer extends Resettable {
    ArrayList<?> getValues();
    int encodeValues(ObjectSizer value);
    int addValue(Transformer formatter);
}
