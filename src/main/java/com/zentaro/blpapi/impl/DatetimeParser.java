package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Implements parsing of date and time in ISO 8601 format.
 */
public class DatetimeParser {
    
    /** Parses a string containing date/time with optional time offset from UTC. */
    public static boolean parseDatetime(String s, Datetime d) {
        // The 'T' separator is required. The date is parsed from the characters before it and the
        // time and zone from those after it.
        int tIndex = s.indexOf('T');
        if (tIndex < 0)
            return false;
        if (!parseDateFields(
            new StringCharacterIterator(s, 0, tIndex, 0), d))
        {
            return false;
        }
        if (!parseTimeAndZone(
            new StringCharacterIterator(s, tIndex + 1, s.length(), tIndex + 1),
            d))
        {
            return false;
        }
        return true;
    }
    
    /** Parses a string containing date with optional time offset from UTC. */
    public static boolean parseDate(String s, Datetime d) {
        if (!parseDateAndZone(new StringCharacterIterator(s), d))
            return false;
        return true;
    }
    
    /** Parses a string containing time with optional time offset from UTC. */
    public static boolean parseTime(String s, Datetime d) {
        if (!parseTimeAndZone(new StringCharacterIterator(s), d))
            return false;
        return true;
    }
    
    /**
     * Returns a string representation of a date/time value with sub-second
     * precision and optional time offset from UTC. 
     */
    public static String formatDatetime(Datetime d) {
        // 39 is only the initial capacity; the builder grows as needed.
        StringBuilder s = new StringBuilder(39);
        appendDatetime(s, d);
        return s.toString();
    }

    /**
     * Appends a string representation of a date/time value with sub-second
     * precision and optional time offset from UTC to <code>s</code>.
     */
    public static void appendDatetime(StringBuilder s, Datetime d) {
        appendDateAndTime(s, d);
        appendZone(s, d);
    }
    
    /**
     * Appends a string representation of a date/time value with sub-second
     * precision and without time offset from UTC to <code>s</code>.
     */
    public static void appendDateAndTime(StringBuilder s, Datetime d) {
        appendPadded(s, d.year(), 4);
        s.append('-');
        appendPadded(s, d.month(), 2);
        s.append('-');
        appendPadded(s, d.dayOfMonth(), 2);
        s.append('T');
        appendTimeOnly(s, d);
    }
    
    /**
     * Returns a string representation of a date value with optional time offset
     * from UTC.
     */
    public static String formatDate(Datetime d) {
        StringBuilder s = new StringBuilder(16);
        appendDateWithZone(s, d);
        return s.toString();
    }
    
    /**
     * Appends to <code>s</code> a string representation of a date value with
     * optional time offset from UTC.
     */
    public static void appendDateWithZone(StringBuilder s, Datetime d) {
        appendDateOnly(s, d);
        appendZone(s, d);
    }
    
    /**
     * Returns a string representation of a date value without time offset from
     * UTC.
     */
    public static String formatDateOnly(Datetime d) {
        StringBuilder s = new StringBuilder(10);
        appendDateOnly(s, d);
        return s.toString();
    }
    
    /**
     * Appends a string representation of a date value without time offset from
     * UTC to <code>s</code>.
     */
    public static void appendDateOnly(StringBuilder s, Datetime d) {
        appendPadded(s, d.year(), 4);
        s.append('-');
        appendPadded(s, d.month(), 2);
        s.append('-');
        appendPadded(s, d.dayOfMonth(), 2);
    }
    
    /**
     * Returns a string representation of a time value with sub-second
     * precision and optional time offset from UTC.
     */
    public static String formatTime(Datetime d) {
        StringBuilder s = new StringBuilder(19);
        appendTimeWithZone(s, d);
        return s.toString();
    }
    
    /**
     * Appends a string representation of a time value with sub-second
     * precision and optional time offset from UTC to <code> s</code>.
     */
    public static void appendTimeWithZone(StringBuilder s, Datetime d) {
        appendTimeOnly(s, d);
        appendZone(s, d);
    }
    
    /**
     * Returns a string representation of a time value with sub-second
     * precision and without time offset from UTC.
     */
    public static  String formatTimeOnly(Datetime d) {
        StringBuilder s = new StringBuilder(19);
        appendTimeOnly(s, d);
        return s.toString();
    }
    
    /**
     * Appends a string representation of a time value with 3, 6, 9 or 12
     * sub-second digits and without time offset from UTC to <code>s</code>.
     */
    public static void appendTimeOnly(StringBuilder s, Datetime d) {
        appendPadded(s, d.hour(), 2);
        s.append(':');
        appendPadded(s, d.minute(), 2);
        s.append(':');
        appendPadded(s, d.second(), 2);
        s.append('.');
        long ps = d.picosecond();
        int places = 12;
        // Drops trailing zero groups of three digits. For example, 123000000000 ps gives ".123"
        // and 1500000000 ps gives ".001500".
        while (ps != 0 && ps % 1000 == 0) {
            ps /= 1000;
            places -= 3;
        }
        // A zero fraction still prints three digits, as ".000".
        if (ps == 0) {
            places = 3;
        }
        appendPadded(s, ps, places);
    }
    
    /**
     * Appends the time offset from UTC of a date/time value, if present, in
     * "HH:MM" format prefixed with either a plus or a minus sign depending
     * on the sign of the offset.
     */
    public static void appendZone(StringBuilder s, Datetime d) {
        if (d.hasParts(1)) {
            int offset = d.timezoneOffsetMinutes();
            if (offset < 0) {
                // Prints the magnitude after the sign. For example, -330 minutes gives "-05:30".
                offset = (short)(-offset);
                s.append('-');
            }
            else {
                s.append('+');
            }
            appendPadded(s, offset / 60, 2);
            s.append(':');
            appendPadded(s, offset % 60, 2);
        }        
    }

    private static boolean parseDateAndZone(StringCharacterIterator s,
            Datetime d)
    {
        if (!parseDateFields(s, d))
            return false;
        if (s.current() != CharacterIterator.DONE && !parseZone(s, d))
            return false;
        return true;
    }
    
    /**
     * Each field accepts any number of digits, and zero digits read as 0. Values are cast to
     * short. Characters after the day are not checked.
     */
    private static boolean parseDateFields(StringCharacterIterator s, Datetime d) {
        short y, mo, day;
        y = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() != '-')
            return false;
        s.next();
        mo = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() != '-')
            return false;
        s.next();
        day = (short)readDigits(s, Integer.MAX_VALUE);
        // A date of 0001-01-01 leaves the date parts unset.
        if(!(y == 1 && mo == 1 && day == 1)){
            d.setYear(y);
            d.setMonth(mo);
            d.setDayOfMonth(day);
        }
        return true;
    }

    private static boolean parseTimeAndZone(StringCharacterIterator s,
            Datetime d)
    {
        if (!parseTimeFields(s, d))
            return false;
        if (s.current() != CharacterIterator.DONE && !parseZone(s, d))
            return false;
        return true;
    }
    
    private static boolean parseTimeFields(StringCharacterIterator s,
            Datetime d)
    {
        short hour, min, sec;
        long psec = 0;
        hour = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() != ':')
            return false;
        s.next();
        min = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() != ':')
            return false;
        s.next();
        sec = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() == '.') {
            s.next();
            // Pads to 12 digits of picoseconds. For example, ".5" gives 500000000000 and ".123"
            // gives 123000000000.
            psec = readFraction(s, 12);
            // skip digits beyond picosecond precision
            for (char ch = s.current();
                 ch != CharacterIterator.DONE && Character.isDigit(ch);
                 ch = s.next())
            {
            }
        }
        // A time of 24:00:00 with no fraction leaves the time parts unset.
        if(!(hour == 24 && min == 0 && sec == 0 && psec == 0)) {
            d.setHour(hour);
            d.setMinute(min);
            d.setSecond(sec);
            d.setPicosecond(psec);
        }
        return true;
    }
    
    /**
     * 'Z' or 'z' means offset 0. Otherwise a sign and HH:MM are required, so "+05:30" gives 330
     * and "-05:30" gives -330.
     */
    private static boolean parseZone(StringCharacterIterator s, Datetime d) {
        short tzPositive = 1;
        if (s.current() == '+')
            tzPositive = 1;
        else if (s.current() == '-')
            tzPositive = -1;
        else if (s.current() == 'Z' || s.current() == 'z') {
            d.setTimezoneOffsetMinutes((short)0);
            return true;
        }
        else {
            return false;
        }
        s.next();
        short tzHour, tzMin;
        tzHour = (short)readDigits(s, Integer.MAX_VALUE);
        if (s.current() != ':')
            return false;
        s.next();
        tzMin = (short)readDigits(s, Integer.MAX_VALUE);
        d.setTimezoneOffsetMinutes((short)
            (tzPositive * (tzHour * 60 + tzMin)));
        return true;
    }

    /**
     * Stops at the first non-digit, at the end of input, or after the given number of places.
     * Returns 0 if no digit was read.
     */
    private static int readDigits(StringCharacterIterator s, int places) {
        int n = 0;
        char ch = s.current();
        for (int i = 0;
             ch != CharacterIterator.DONE && i < places;
             ch = s.next(), ++i)
        {
            int digit = Character.digit(ch, 10);
            if (digit < 0) {
                break;
            }
            n = n * 10 + digit;
        }
        return n;
    }

    private static long readFraction(StringCharacterIterator s, int places) {
        long n = 0;
        char ch = s.current();
        int i;
        for (i = 0;
             ch != CharacterIterator.DONE && i < places;
             ch = s.next(), ++i)
        {
            int digit = Character.digit(ch, 10);
            if (digit < 0) {
                break;
            }
            n = n * 10 + digit;
        }
        // Scales up as if the missing trailing digits were zeros.
        for (; i < places; ++i) {
            n = n * 10;
        }
        return n;
    }

    /**
     * Writes zeros first, then overwrites them from the right. For example, n=7 with places=2
     * gives "07", and n=12345 with places=4 keeps only "2345". A negative n leaves the zeros in
     * place and returns false.
     */
    private static boolean appendPadded(StringBuilder s, long n, int places) {
        for (int i = 0; i < places; ++i) {
            s.append('0');
        }
        if (n < 0) {
            return false;
        }
        int index = s.length() - 1;
        while (places > 0) {
            s.setCharAt(index, Character.forDigit((int) (n % 10), 10));
            n /= 10;
            --places;
            --index;
        }
        return true;
    }
}
