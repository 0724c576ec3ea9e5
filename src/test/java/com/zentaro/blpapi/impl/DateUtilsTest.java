/*
 * Checks day numbers counted from 1 January 1970 as day 0 in both directions, including a negative
 * day and leap days.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void dayNumbersRoundTripAcrossLeapDays() {
        assertEquals(0, DateUtils.toDayNumber(1970, 1, 1));
        assertEquals(18321, DateUtils.toDayNumber(2020, 2, 29));
        assertEquals(-1, DateUtils.toDayNumber(1969, 12, 31));
        DateUtils.Ymd ymd = DateUtils.fromDayNumber(DateConstants.REFERENCE_DAY + 59);
        assertEquals(2020, ymd.year);
        assertEquals(2, ymd.month);
        assertEquals(29, ymd.day);
        // 1900 is a century year not divisible by 400, so the day before 1 March 1900 is 28
        // February.
        ymd = DateUtils.fromDayNumber(DateUtils.toDayNumber(1900, 3, 1) - 1);
        assertEquals(28, ymd.day);
    }
}
