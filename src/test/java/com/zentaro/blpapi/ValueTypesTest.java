/*
 * Checks value types that need no server: Name interning and lookup, CorrelationID equality, and
 * Datetime parts, printing, cloning and calendar offset.
 */
package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueTypesTest {
    @Test
    public void namesAreInternedAndFoundOnlyOnceCreated() {
        // The nanoTime suffix gives text very unlikely to be a Name already, so findName and
        // hasName start out empty.
        String text = "ValueTypesTest.unique" + System.nanoTime();
        assertNull(Name.findName(text));
        assertFalse(Name.hasName(text));
        Name name = Name.getName(text);
        // A distinct String with the same characters yields the same Name instance.
        assertSame(name, Name.getName(new String(text)));
        assertSame(name, Name.findName(text));
        assertEquals(name, new Name(text));
        assertEquals(text, name.toString());
    }

    @Test
    public void correlationIdsCompareByValueOrByObject() {
        CorrelationID first = new CorrelationID();
        // Ids made with no argument are each distinct from one another.
        assertNotEquals(first, new CorrelationID());
        assertFalse(first.isObject());
        CorrelationID byObject = new CorrelationID("key");
        // Ids holding an object compare that object by equals, so two equal Strings give equal ids
        // and equal hash codes.
        assertEquals(byObject, new CorrelationID(new String("key")));
        assertEquals(byObject.hashCode(), new CorrelationID("key").hashCode());
        assertNotEquals(byObject, first);
    }

    @Test
    public void datetimeKeepsItsPartsAndPrintsOnlyThem() {
        Datetime date = new Datetime(2024, 2, 29);
        assertEquals("2024-02-29", date.toString());
        Datetime time = new Datetime(9, 5, 7, 250);
        assertEquals("09:05:07.250", time.toString());
        assertFalse(time.hasParts(Datetime.TIMEZONE));
        Datetime full = new Datetime(2024, 2, 29, 23, 30, 0, 0);
        // -330 minutes prints as -05:30, since 330 = 5 × 60 + 30.
        full.setTimezoneOffsetMinutes(-330);
        assertTrue(full.hasParts(Datetime.TIMEZONE));
        assertEquals("2024-02-29T23:30:00.000-05:30", full.toString());
        // clone is independent, so setting its hour leaves full at 23.
        Datetime copy = full.clone();
        copy.setHour(1);
        assertEquals(23, full.hour());
    }

    @Test
    public void datetimeCalendarAppliesTheOffset() {
        // With no offset set, the calendar is UTC: 02:00 at +60 minutes is 01:00 UTC, the same
        // instant.
        Datetime utc = new Datetime(2020, 1, 1, 1, 0, 0, 0);
        Datetime east = new Datetime(2020, 1, 1, 2, 0, 0, 0);
        east.setTimezoneOffsetMinutes(60);
        assertEquals(utc.calendar().getTimeInMillis(), east.calendar().getTimeInMillis());
    }
}
