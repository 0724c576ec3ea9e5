/*
 * Resets an object, then runs a SchemaEncoder over the given BER input with id registration off
 * and calls its transform on the object.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class SchemaEncodeHelper {

    static public void encode(BerInput in, Resettable obj)
    throws IOException {
        obj.reset();
        AttributeDefinition field =
            new AttributeDefinition(0, 0, "", false, null, null, null);

        boolean registerIds = false;
        SchemaEncoder encoder =
            new SchemaEncoder(in, registerIds, field);
        try {
            encoder.transform(obj);
        } catch (RuntimeException e) {
            // An IOException cause is unwrapped and rethrown; any other runtime exception
            // propagates unchanged.
            Throwable nested = e.getCause();
            if (nested instanceof IOException) {
                throw (IOException)nested;
            }
            throw e;
        }
    }
}
