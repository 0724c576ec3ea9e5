package com.zentaro.blpapi.impl;

/**
 * Hex dumps of raw buffers for trace logging.
 */
public class HexUtil {
    public static final String NEWLINE = System.getProperty("line.separator");

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BYTES_PER_LINE = 16;

    /**
     * Appends bytes from (inclusive) to end (exclusive), sixteen a line, each line led by its
     * offset from 'from'.
     */
    public static void appendHex(StringBuilder sb, byte[] bytes, int from, int end) {
        for (int i = from; i < end; ++i) {
            // Columns count from 'from', not from index 0, so each line starts 16 bytes after the
            // previous one in the range.
            int column = (i - from) % BYTES_PER_LINE;
            if (column == 0) {
                if (i != from) {
                    sb.append(NEWLINE);
                }
                // The offset is 8 hex digits, e.g. the third line starts "00000020:". An empty
                // range appends nothing, and no newline is added at the end.
                sb.append(String.format("%08X:", i - from));
            }
            // The & 0xF drops the sign extension of negative bytes, so -1 prints as FF.
            sb.append(' ').append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
    }
}
