/*
 * Holds a fixed reference day number, computed once by DateUtils when the class loads.
 */
package com.zentaro.blpapi.impl;

public class DateConstants {
    public static final int REFERENCE_DAY = DateUtils.toDayNumber(2020, 1, 1);
}
