/*
 * Defines two fixed sets of int-backed constants used to describe schemas: element status and
 * value datatype. Each constant holds an int code and a label, and the nested Constants classes
 * expose the codes as compile-time ints for switch labels. valueOf maps a code back to the shared
 * instance and returns null for any code with no constant.
 */
package com.zentaro.blpapi;

public abstract class Schema {
    /**
     * The private constructor limits Status to the four instances below, so callers can compare
     * them by reference.
     */
    public static final class Status {
        private int value;
        private String string;

        /**
         * Plain int codes, usable as case labels because they are compile-time constants.
         */
        public static class Constants {
            public final static int ACTIVE = 0;
            public final static int DEPRECATED = 1;
            public final static int INACTIVE = 2;
            public final static int PENDING_DEPRECATION = 3;
        };

        public final static Status ACTIVE = new Status(
                Constants.ACTIVE, "ACTIVE");
        public final static Status DEPRECATED = new Status(
                Constants.DEPRECATED, "DEPRECATED");
        public final static Status INACTIVE = new Status(
                Constants.INACTIVE, "INACTIVE");
        public final static Status PENDING_DEPRECATION = new Status(
                Constants.PENDING_DEPRECATION, "PENDING_DEPRECATION");

        private Status(int value, String string) {
            this.value = value;
            this.string = string;
        }
        public int intValue() {
            return value;
        }

        public String toString() {
            return string;
        }

        /**
         * Maps a code to its shared instance, e.g. valueOf(3) gives PENDING_DEPRECATION while
         * valueOf(4) or valueOf(-1) gives null, so callers must check the result.
         */
        public static Status valueOf(int value) {
            switch(value) {
            case Constants.ACTIVE: return Status.ACTIVE;
            case Constants.DEPRECATED: return Status.DEPRECATED;
            case Constants.INACTIVE: return Status.INACTIVE;
            case Constants.PENDING_DEPRECATION: return Status.PENDING_DEPRECATION;
            default: return null;
            }
        }
    }

    /**
     * Not final, but its private constructor keeps the fourteen instances below the only ones.
     */
    public static class Datatype {
        private int value;
        private String string;

        /**
         * Scalar types take small codes from 0 to 10, with 4 left unassigned, while byte arrays,
         * enumerations, sequences and choices take codes from 0x100 upward.
         */
        public static class Constants {
            public final static int BOOL = 0;
            public final static int BYTEARRAY = 0x100;
            public final static int CHAR = 1;
            public final static int DATE = 2;
            public final static int DATETIME = 3;
            public final static int ENUMERATION = 0x101;
            public final static int FLOAT32 = 5;
            public final static int FLOAT64 = 6;
            public final static int INT32 = 7;
            public final static int INT64 = 8;
            public final static int STRING = 9;
            public final static int TIME = 10;
            public final static int SEQUENCE = 0x102;
            public final static int CHOICE = 0x103;
        };

        public final static Datatype BOOL = new Datatype(Constants.BOOL, "BOOL");
        public final static Datatype BYTEARRAY = new Datatype(Constants.BYTEARRAY, "BYTEARRAY");
        public final static Datatype CHAR = new Datatype(Constants.CHAR, "CHAR");
        public final static Datatype DATE = new Datatype(Constants.DATE, "DATE");
        public final static Datatype DATETIME = new Datatype(Constants.DATETIME, "DATETIME");
        public final static Datatype ENUMERATION = new Datatype(Constants.ENUMERATION, "ENUMERATION");
        public final static Datatype FLOAT32 = new Datatype(Constants.FLOAT32, "FLOAT32");
        public final static Datatype FLOAT64 = new Datatype(Constants.FLOAT64, "FLOAT64");
        public final static Datatype INT32 = new Datatype(Constants.INT32, "INT32");
        public final static Datatype INT64 = new Datatype(Constants.INT64, "INT64");
        public final static Datatype STRING = new Datatype(Constants.STRING, "STRING");
        public final static Datatype TIME = new Datatype(Constants.TIME, "TIME");
        public final static Datatype SEQUENCE = new Datatype(Constants.SEQUENCE, "SEQUENCE");
        public final static Datatype CHOICE = new Datatype(Constants.CHOICE, "CHOICE");

        /**
         * Private, so each code is paired with exactly one label in this class.
         */
        private Datatype(int value, String string) {
            this.value = value;
            this.string = string;
        }

        public int intValue() {
            return value;
        }

        public String toString() {
            return string;
        }

        /**
         * Reverse lookup by code, e.g. valueOf(0x102), which is 258, gives SEQUENCE; valueOf(4)
         * matches no case and returns null.
         */
        public static Datatype valueOf(int value) {
            switch(value) {
            case Constants.BOOL: return Datatype.BOOL;
            case Constants.BYTEARRAY: return Datatype.BYTEARRAY;
            case Constants.CHAR: return Datatype.CHAR;
            case Constants.DATE: return Datatype.DATE;
            case Constants.DATETIME: return Datatype.DATETIME;
            case Constants.ENUMERATION: return Datatype.ENUMERATION;
            case Constants.FLOAT32: return Datatype.FLOAT32;
            case Constants.FLOAT64: return Datatype.FLOAT64;
            case Constants.INT32: return Datatype.INT32;
            case Constants.INT64: return Datatype.INT64;
            case Constants.STRING: return Datatype.STRING;
            case Constants.TIME: return Datatype.TIME;
            case Constants.SEQUENCE: return Datatype.SEQUENCE;
            case Constants.CHOICE: return Datatype.CHOICE;
            default: return null;
            }
        }
    }
};
