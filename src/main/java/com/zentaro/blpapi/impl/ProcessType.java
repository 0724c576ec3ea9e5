/*
 * Fixed set of process kinds, each pairing an integer code with a display label.
 */
package com.zentaro.blpapi.impl;

public final class ProcessType { 

    private final String label;
    private final int code;

    public static final ProcessType  DESKTOP                  = new ProcessType(0, "DESKTOP");
    public static final ProcessType  THINPIPE                 = new ProcessType(1, "THINPIPE");
    public static final ProcessType  SERVER_API_INSTALLER     = new ProcessType(2, "SERVER_API_INSTALLER");
    public static final ProcessType  CONFIGURATION            = new ProcessType(3, "CONFIGURATION");
    /**
     * Codes 4, 7 and 8 have empty labels, so toString returns an empty string for them.
     */
    public static final ProcessType  UNLABELED_4              = new ProcessType(4, "");
    public static final ProcessType  AUTHPROXY                = new ProcessType(5, "AUTHPROXY");
    public static final ProcessType  STAT                     = new ProcessType(6, "STAT");
    public static final ProcessType  UNLABELED_7              = new ProcessType(7, "");
    public static final ProcessType  UNLABELED_8              = new ProcessType(8, "");
    public static final ProcessType  PUBLISHER                = new ProcessType(9, "PUBLISHER");
    public static final ProcessType  BLPAPIAUTHPROXY          = new ProcessType(10, "BLPAPIAUTHPROXY");
    public static final ProcessType  CONSUMER                 = new ProcessType(11, "CONSUMER");

   

    /**
     * The private constructor limits instances to the constants above; equals is not overridden,
     * so comparison is by reference.
     */
    private ProcessType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
         return label;
     }

     public int value() {
         return code;
     }
}
