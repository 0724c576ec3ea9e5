/*
 * Maps any object to another object through a single method.
 */
package com.zentaro.blpapi.impl;

public interface Transformer {
    Object transform(Object object);
}
