package com.zentaro.blpapi.impl;

public class ce implements aA {
    private long ax; // topicId
    private Integer ms; // lastTickSequence
    
    public static final eY[] v = { 
            new eY(0, 1, "topicId"),
            new eY(1, 1, "lastTickSequence") };

    public ce() {

        init();
    }

    public void reset() {

        init();
    }

    /**
     * Resets only ax; ms keeps its value across a reset.
     */
    private void init() {

        ax = 0L;
    }
    
    public long G() {
        return ax;
    }

    /**
     * Null until it has been read through a(be, int).
     */
    public Integer eD() {
        return ms;
    }

    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    public eY b(int id) {

        switch (id) {
        case (0):
            return v[0];
        case (1):
            return v[1];
        }
        return null;
    }

    public int a(cR enc) {

        enc.a(ax, v[0]);
        enc.a(ms, v[1]);
        return 0;
    }

    /**
     * Unknown ids throw, whereas b(int) returns null for them.
     */
    public int a(be reader, int id) {

        switch (id) {
        case (0):
            ax = reader.b(ax, v[0]);
            break;
        case (1):
            ms = reader.b(ms, v[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

}
