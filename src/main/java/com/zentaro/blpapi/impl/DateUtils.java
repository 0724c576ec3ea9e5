/*
 * Converts civil dates to and from day counts with integer arithmetic on 400-year eras of 146097
 * days, each year counted from March.
 */
package com.zentaro.blpapi.impl;

/**
 * Converts between proleptic Gregorian dates and day numbers, day 0 being 1970-01-01.
 */
public class DateUtils {
    public static final class Ymd {
        public final int year;
        public final int month;
        public final int day;

        Ymd(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    /**
     * For 1970-01-01: y=1969, era=4, yearOfEra=369, dayOfYear=306, dayOfEra=135080, and
     * 4*146097+135080-719468=0. floorDiv keeps era correct for negative years.
     */
    public static int toDayNumber(int year, int month, int day) {
        // Counts from March so that the leap day falls last in the shifted year.
        int y = month <= 2 ? year - 1 : year;
        int era = Math.floorDiv(y, 400);
        int yearOfEra = y - era * 400;
        int dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        int dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }

    /**
     * Reverses toDayNumber; day 0 gives dayOfEra=135080, yearOfEra=369, dayOfYear=306, mp=10,
     * hence month 1, day 1, year 1970.
     */
    public static Ymd fromDayNumber(int dayNumber) {
        int z = dayNumber + 719468;
        int era = Math.floorDiv(z, 146097);
        int dayOfEra = z - era * 146097;
        int yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        int dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        int mp = (5 * dayOfYear + 2) / 153;
        int day = dayOfYear - (153 * mp + 2) / 5 + 1;
        int month = mp < 10 ? mp + 3 : mp - 9;
        int year = yearOfEra + era * 400 + (month <= 2 ? 1 : 0);
        return new Ymd(year, month, day);
    }
}
