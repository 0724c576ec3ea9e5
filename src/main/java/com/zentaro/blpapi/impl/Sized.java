/*
 * Interface for objects that report an integer size.
 */
package com.zentaro.blpapi.impl;

public interface Sized {
    int size();
}
