package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Steps through consecutive elements of a message, from the reader position at open() up to
 * endPosition. The current element is exposed only while valid is true.
 */
public class WireValueReader
{
    public WireValueReader(BerInput reader, int maxElementSize, int endPosition)
    {
        open(reader, maxElementSize, endPosition);
    }

    public boolean isValid()
    {
        return valid;
    }

    public FieldInfo getFieldInfo()
    {
        return valid ? element : null;
    }
    
    /**
     * Once iteration has ended, next() never reads again and keeps returning false; only open()
     * restarts it.
     */
    public boolean next()
    {
        if (valid) {
            valid = readNextElement();
        }
        return valid;
    }
    
    /**
     * Open the specified input stream in read mode and read the first
     * element. Data will be read no farther than endPosition bytes from the
     * beginning of the message; this enables nested message support. 
     * 
     * @param reader
     *        Binary input stream already positioned at the beginning of the
     *        message
     * @param maxElementSize
     *        Maximum size of the element that can be read
     * @param endPosition
     *        Position of the first invalid byte following the valid region of
     *        the aggregate type within the containing message
     */
    public void open(BerInput reader, int maxElementSize, int endPosition)
    {
        this.reader = reader;
        this.maxElementSize = maxElementSize;
        this.endPosition = endPosition;
        // The start and element are reset first because readNextElement begins by skipping past
        // the "previous" element from elementStart.
        this.elementStart = reader.position();
        element.reset();
        valid = readNextElement();
    }
    
    private boolean readNextElement()
    {
        try {
            // Skips to the end of the previous element using its start and length, so callers need
            // not consume its whole payload.
            reader.advance(elementStart, element.length());
            // endPosition is an absolute stream position, not a byte count, which is what confines
            // reading to a nested region.
            if (reader.position() >= endPosition) return false;
        
            elementStart = reader.position();
            element.reset();
            element.read(reader);
        
            int dataLength = element.getDataLength();
            // An element that declares more data than is left in the stream, or more than
            // maxElementSize, ends iteration instead of being read.
            if ((dataLength > reader.available()) || (dataLength > maxElementSize))
                return false;
        }
        catch (IOException e) {
            // A read failure is reported as the end of iteration; the exception is not passed on.
            return false;
        }
        return true;
    }

    /**
     * Reads a 1-byte character from the stream.
     * @return char
     * @throws IOException
     */
    public char readChar() throws IOException {
        // Decodes exactly one byte as UTF-8, so only single-byte characters come through
        // unchanged; any other byte decodes to the replacement character.
        byte[] buf = new byte[1];
        buf[0] = reader.readByte();        
        String s = new String(buf, 0, 1, "UTF-8");
        return s.charAt(0);
    }

    /**
     * Reads a 16-bit short from the stream.
     * 
     * @return short
     * @throws IOException
     */
    public short readShort() throws IOException
    {
        return reader.readShort();
    }

    /**
     * Reads a 32-bit integer from the stream.
     * 
     * @return int
     * @throws IOException
     */
    public int readInt() throws IOException
    {
        return reader.readInt();
    }

    /**
     * Reads a 64-bit long from the stream.
     * 
     * @return long
     * @throws IOException
     */
    public long readLong() throws IOException
    {
        return reader.readLong();
    }

    /**
     * A time of day in picoseconds, as 8 bytes.
     */
    public long readHighPrecisionTime() throws IOException
    {
        return readLong();
    }

    /**
     * The index of an enumeration constant, as 4 bytes.
     */
    public int readEnumValue() throws IOException
    {
        return readInt();
    }

    /**
     * Reads a 32-bit float from the stream.
     * 
     * @return float
     * @throws IOException
     */
    public float readFloat() throws IOException
    {
        return reader.readFloat();
    }

    /**
     * Reads a 64-bit double from the stream.
     * 
     * @return double
     * @throws IOException
     */
    public double readDouble() throws IOException
    {
        return reader.readDouble();
    }

    /**
     * Reads a UTF-8-encoded C NUL-terminated string of bytes and returns the
     * corresponding String.
     * 
     * @return String
     * @throws IOException
     */
    public String readString() throws IOException
    {
        // Consumes the element's full data length, then cuts at the first zero byte; any bytes
        // after it are read but dropped. With no zero byte, the whole buffer is used. A zero
        // length returns an empty string without reading.
        if (element.getDataLength() > 0) {
            int i;
            
            byte[] buf = new byte[element.getDataLength()];
            reader.read(buf);
            for (i = 0; i < buf.length; ++i) {
                if (buf[i] == 0) {
                    break;
                }
            }
    
            return new String(buf, 0, i, "UTF-8");
        }
        return new String("");
    }

    public Datetime readTime() throws IOException
    {
        return toTime(reader.readInt());
    }

    public Datetime readDate() throws IOException
    {
        return dateFromInt(reader.readInt());
    }

    public boolean readBoolean() throws IOException
    {
        return (reader.readByte() != 0);
    }

    public Datetime readDatetime() throws IOException
    {
        // Wire layout is an int of seconds, a short of milliseconds, then a short zone offset in
        // minutes. For example, 1000 s and 250 ms give 1000250 ms.
        long time = (long)reader.readInt() * 1000 + reader.readShort();
        // date and calendar are created once and then overwritten by every call.
        if (null == date) {
            date = new Date();
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        date.setTime(time);
        calendar.setTime(date);
        short zoneMinutes = reader.readShort();
        // The calendar is in UTC, so adding the offset moves its fields to local wall-clock time.
        // The offset is also stored separately on the result.
        calendar.add(Calendar.MINUTE, zoneMinutes);
        Datetime result = new Datetime(calendar);
        result.setTimezoneOffsetMinutes(zoneMinutes);
        return result;
    }

    /**
     * The value is packed as year*10000 + month*100 + day. There is no range check.
     */
    public static Datetime dateFromInt(int date)
    {
        int y = date / 10000;
        int m = (date / 100) % 100;
        int d = date % 100;
        return new Datetime(y, m, d);
    }
    
    /**
     * The value is seconds since 1970-01-01 00:00 UTC; the result is that UTC date and time.
     */
    public static Datetime toDatetime(int seconds)
    {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(seconds * 1000L);
        return new Datetime(utc);
    }

    /**
     * The value is seconds since midnight; for example, 3725 gives 1 h, 2 min, 5 s. Milliseconds
     * are always 0, and values of 86400 or more give hours of 24 or more.
     */
    public static Datetime toTime(int time)
    {
        short h = (short)(time / 3600);
        int minseconds = time % 3600;
        short m = (short)(minseconds / 60);
        short s = (short)(minseconds % 60);
        return new Datetime(h, m, s, 0);
    }

    private boolean valid;
    private int elementStart;
    private int endPosition;
    private int maxElementSize;
    private BerInput reader;
    private FieldInfo element = new FieldInfo();
    private Calendar calendar;
    private Date date;
}
