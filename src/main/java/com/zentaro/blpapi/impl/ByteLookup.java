/*
 * Interface whose one method returns a byte array for a string key.
 */
package com.zentaro.blpapi.impl;

interface ByteLookup {
    byte[] lookupBytes(String key);
}
