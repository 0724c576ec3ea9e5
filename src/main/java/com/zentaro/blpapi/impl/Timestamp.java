package com.zentaro.blpapi.impl;

/**
 * The kind of a date/time field on the wire; null on a definition means no date/time field.
 */
public enum Timestamp {
    DATE,
    DATE_TIME,
    TIME
}
