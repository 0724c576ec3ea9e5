package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class cc implements aA {

    private String bq; // appName
    private String mp; // key

    /**
     * Attribute table indexed by id: 0 is appName and 1 is key.
     */
    public static final eY[] v = {
            new eY(0, 4, "appName", false,
                    new String(), Schema.Datatype.STRING),
            new eY(1, 4, "key", false,
                    new String(), Schema.Datatype.STRING) };
    
    /**
     * Returns null for an unknown id, whereas a(be, int) throws.
     */
    public eY b(int id)
    {
        switch (id) {
        case (0): return v[0];
        case (1): return v[1];
        }
        return null;        
    }

    public cc() {

        init();
    }

    /**
     * Copying is never supported.
     */
    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    public final void reset() {

        init();
    }

    public final int a(be reader, int id) {

        switch (id) {
        case (0):
            bq = reader.b(bq,
                    v[0]);
            break;
        case (1):
            mp = reader.b(mp, v[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    // sets appName
    public final void i(String name) {

        bq = name;
    }

    public final int a(cR encoder) {

        encoder.a(bq, v[0]);
        encoder.a(mp, v[1]);
        return 0;
    }

    /**
     * After a reset, appName is empty but key is null.
     */
    private final void init() {

        bq = "";
        mp = null;
    }
}
