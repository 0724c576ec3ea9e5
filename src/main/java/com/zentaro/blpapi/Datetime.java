/*
 * Holds a date, a time of day, an offset from UTC, or any mix of these, and records in a bit set
 * which parts were set. Every setter stores its field and turns on that part's bit, and the
 * constructors and the combined setters are built from those setters. The part bits drive equals,
 * the fallbacks in calendar() and the choice of format in toString. The fraction of a second is
 * kept in picoseconds, and milliseconds are derived from it.
 */
package com.zentaro.blpapi;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import com.zentaro.blpapi.impl.DatetimeParser;

/**
 * A date, a time of day, or both, with an optional offset from UTC in minutes. Each part is
 * present only once it was set; hasParts tells which are.
 */
public class Datetime implements Cloneable {
    /** Part bits for hasParts. */
    public static final int TIMEZONE = 0x1;
    public static final int YEAR = 0x2;
    public static final int MONTH = 0x4;
    public static final int DAY = 0x8;
    public static final int HOURS = 0x10;
    public static final int MINUTES = 0x20;
    public static final int SECONDS = 0x40;
    public static final int FRACSECONDS = 0x80;
    /**
     * hasParts(DATE) needs all three bits, so a value with only the year and month set gives
     * false.
     */
    public static final int DATE = YEAR | MONTH | DAY;
    public static final int TIME = HOURS | MINUTES | SECONDS;

    /**
     * Because the constant is long, milliSecond * PICOSECONDS_PER_MILLISECOND is a long product;
     * 250 ms are stored as 250,000,000,000 picoseconds, more than an int holds.
     */
    private static final long PICOSECONDS_PER_MILLISECOND = 1000000000L;

    /**
     * These are the bits of the parts that were set. Fields that are not set stay 0.
     */
    private int parts;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private long picosecond;
    private int offsetMinutes;

    public Datetime() {
    }

    /**
     * Takes the date and time fields of the calendar; the offset stays unset.
     */
    public Datetime(Calendar calendar) {
        // Calendar months count from 0, so 1 is added to store 1 to 12. The calendar's own zone is
        // not read, so no TIMEZONE bit gets set.
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    public Datetime(int year, int month, int dayOfMonth) {
        setYear(year);
        setMonth(month);
        setDayOfMonth(dayOfMonth);
    }

    /** A time of day only. */
    public Datetime(int hour, int minute, int second, int milliSecond) {
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setPicosecond(milliSecond * PICOSECONDS_PER_MILLISECOND);
    }

    public Datetime(int year, int month, int dayOfMonth, int hour, int minute, int second,
            int milliSecond) {
        this(year, month, dayOfMonth);
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setPicosecond(milliSecond * PICOSECONDS_PER_MILLISECOND);
    }

    public int year() { return year; }
    public int month() { return month; }
    public int dayOfMonth() { return day; }
    public int hour() { return hour; }
    public int minute() { return minute; }
    public int second() { return second; }
    /**
     * Integer division truncates, so 1,500,000,000 picoseconds give 1 ms.
     */
    public int milliSecond() { return (int) (picosecond / PICOSECONDS_PER_MILLISECOND); }
    public long picosecond() { return picosecond; }
    public int timezoneOffsetMinutes() { return offsetMinutes; }

    /**
     * True if every part named by the mask is present.
     */
    public boolean hasParts(int mask) {
        // With only YEAR and MONTH set, parts is 0x6; hasParts(DATE) masks with 0xE, gets 0x6 and
        // so gives false. hasParts(0) is always true.
        return (parts & mask) == mask;
    }

    public void setYear(int year) {
        this.year = year;
        parts |= YEAR;
    }

    public void setMonth(int month) {
        this.month = month;
        parts |= MONTH;
    }

    public void setDayOfMonth(int day) {
        this.day = day;
        parts |= DAY;
    }

    public void setHour(int hour) {
        this.hour = hour;
        parts |= HOURS;
    }

    public void setMinute(int minute) {
        this.minute = minute;
        parts |= MINUTES;
    }

    public void setSecond(int second) {
        this.second = second;
        parts |= SECONDS;
    }

    public void setPicosecond(long picosecond) {
        this.picosecond = picosecond;
        parts |= FRACSECONDS;
    }

    public void setTimezoneOffsetMinutes(int offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
        parts |= TIMEZONE;
    }

    /**
     * The offset is set twice with the same value, and every date, time and fraction bit ends up
     * set.
     */
    public void setDatetimeTz(int year, int month, int day, int hour, int minute, int second,
            int milliSecond, int offsetMinutes) {
        setDateTz(year, month, day, offsetMinutes);
        setTimeTz(hour, minute, second, milliSecond, offsetMinutes);
    }

    public void setDateTz(int year, int month, int day, int offsetMinutes) {
        setYear(year);
        setMonth(month);
        setDayOfMonth(day);
        setTimezoneOffsetMinutes(offsetMinutes);
    }

    public void setTimeTz(int hour, int minute, int second, int milliSecond, int offsetMinutes) {
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setPicosecond(milliSecond * PICOSECONDS_PER_MILLISECOND);
        setTimezoneOffsetMinutes(offsetMinutes);
    }

    /**
     * A calendar in this value's offset (UTC if none) holding its date and time; parts that are
     * not set count as their lowest value.
     */
    public Calendar calendar() {
        Calendar calendar = new GregorianCalendar(
                new SimpleTimeZone(offsetMinutes * 60 * 1000, "UTC"));
        // A new calendar starts at the current time, and clear removes it so that no field keeps a
        // value of now.
        calendar.clear();
        // A missing year, month or day falls back to 1970, January and 1. Hour, minute and second
        // are used as stored, which is 0 when they were not set. The stored month counts from 1,
        // so 1 is taken off.
        calendar.set(hasParts(YEAR) ? year : 1970, hasParts(MONTH) ? month - 1 : 0,
                hasParts(DAY) ? day : 1, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, milliSecond());
        return calendar;
    }

    @Override
    public Datetime clone() {
        try {
            // A shallow copy is a full copy here because every field is primitive.
            return (Datetime) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Datetime)) {
            return false;
        }
        Datetime that = (Datetime) other;
        // parts is compared too, so a date alone differs from the same date whose time was set to
        // zero, even though every field is equal.
        return parts == that.parts && year == that.year && month == that.month
                && day == that.day && hour == that.hour && minute == that.minute
                && second == that.second && picosecond == that.picosecond
                && offsetMinutes == that.offsetMinutes;
    }

    @Override
    public int hashCode() {
        // The fields are folded in order with multipliers. offsetMinutes is left out, so values
        // that differ only in their offset get the same hash, and equals still tells them apart.
        return ((((year * 13 + month) * 32 + day) * 25 + hour) * 60 + minute) * 61 + second
                + (int) picosecond + parts;
    }

    /**
     * ISO 8601 text of the parts that are present: a date, a time, or both joined by 'T'.
     */
    @Override
    public String toString() {
        // Any one bit is enough: a value with only HOURS set counts as a time. A value with
        // neither a date bit nor a time bit is formatted as a time.
        boolean date = (parts & DATE) != 0;
        boolean time = (parts & TIME) != 0;
        if (date && time) {
            return DatetimeParser.formatDatetime(this);
        }
        return date ? DatetimeParser.formatDate(this) : DatetimeParser.formatTime(this);
    }
}
