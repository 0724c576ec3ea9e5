/*
 * java.util.logging Formatter that renders each LogRecord as a timestamp, optional logger and
 * method names, the bracketed level name, the message and, if present, the thrown stack trace.
 * format builds the prefix. appendRecord adds the message and stack trace; it is static and
 * package-visible, so it can also be used on its own.
 */
package com.zentaro.blpapi.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

final class LogFormatter extends Formatter {
    private static String NEWLINE;
    /**
     * One Calendar per formatter, reset to each record's time; it uses the default time zone.
     */
    private Calendar calendar;

    static {
        try {
            NEWLINE = System.getProperty("line.separator");
        } catch (Throwable t) {
            NEWLINE = "\n";
        }
    }

    public LogFormatter() {
        this.calendar = Calendar.getInstance();
    }

    static void appendRecord(StringBuilder sb, LogRecord record) {
        // Parameters are applied with String.format, so the message must use %-style placeholders.
        // An IllegalFormatException instead appends the raw message followed by that exception's
        // stack trace.
        if (null != record.getParameters() && record.getParameters().length > 0) {
            try {
                sb.append(String
                        .format(record.getMessage(), record.getParameters()));
            } catch (IllegalFormatException e) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    pw.close();
                    sb.append("When Processing message ").append(
                            record.getMessage()).append(" Caught Exception ")
                            .append(sw.toString());
                } catch (Exception e2) {
                    // ignore
                }
            }
        } else {
            sb.append(record.getMessage());
        }
        // The newline follows the message and comes before any stack trace, so the trace starts on
        // its own line.
        sb.append(NEWLINE);
        if (null != record.getThrown()) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder sb;
        calendar.setTimeInMillis(record.getMillis());
        sb = new StringBuilder();
        LogFormatter.appendTimestamp(sb, calendar);
        if (null != record.getLoggerName()) {
            sb.append(record.getLoggerName());
            sb.append(" ");
        }
        // When both names are present, the output has two spaces between them, because each append
        // adds its own space.
        if (null != record.getSourceMethodName()) {
            sb.append(" ");
            sb.append(record.getSourceMethodName());
            sb.append(" ");
        }
        sb.append("[");
        sb.append(record.getLevel().getName());
        sb.append("] ");
        LogFormatter.appendRecord(sb, record);
        return sb.toString();
    }

    private static void appendTimestamp(StringBuilder sb, Calendar cal) {
        LogFormatter.appendPadded(sb, cal.get(Calendar.YEAR), 4);
        sb.append('/');
        // Calendar months count from 0, hence the +1.
        LogFormatter.appendPadded(sb, cal.get(Calendar.MONTH) + 1, 2);
        sb.append('/');
        LogFormatter.appendPadded(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        sb.append(" ");
        LogFormatter.appendPadded(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(':');
        LogFormatter.appendPadded(sb, cal.get(Calendar.MINUTE), 2);
        sb.append(':');
        LogFormatter.appendPadded(sb, cal.get(Calendar.SECOND), 2);
        sb.append('.');
        LogFormatter.appendPadded(sb, cal.get(Calendar.MILLISECOND), 3);
        sb.append(' ');
    }

    /**
     * Writes width zeros, then overwrites them from the right with the low decimal digits of i: 7
     * with width 3 gives 007, and 1234 with width 2 gives only 34.
     */
    private static void appendPadded(StringBuilder sb, int i, int width) {
        for (int w = 0; w < width; w++) {
            sb.append('0');
        }

        int pos = sb.length() - 1;

        while (width > 0) {
            sb.setCharAt(pos, Character.forDigit(i % 10, 10));
            i /= 10;
            --width;
            --pos;
        }
    }
}
