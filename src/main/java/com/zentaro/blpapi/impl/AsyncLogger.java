/*
 * Buffers log entries in memory and writes them from a background daemon thread, so callers of log
 * and enqueue never wait on file output. enqueue appends under the object's monitor and notifies.
 * drainQueue waits on that same monitor, takes the whole queue at once, then formats, encodes,
 * frames and writes each entry outside the lock. Each entry carries a per-logger sequence number,
 * and each header also carries a random session id chosen at construction.
 */
package com.zentaro.blpapi.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;
import java.util.logging.Level;

public class AsyncLogger {

    static class LogEntry {
        public LogEntry(Level l, String m, Exception x, int s) { level = l; message = m; exception = x; sequence = s; }
        public Level level;
        public String message;
        public Exception exception;
        public int sequence;
    }
    
    // placeholder key bytes
    private static byte[] xorKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static String lineSeparator;
    private static SimpleDateFormat dateFormat;
    int sessionId;
    int         sequence;
    ByteLookup  encoder;
    RotatingLogFile     sink;
    LinkedList<LogEntry>  queue;

    public AsyncLogger(String prefix, LogConfig config) {
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Throwable t) {
            lineSeparator = "\n";
        }
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // derive the key in place, only while it still holds its stored form
        if (xorKey[0] == 17) {
            // The loop runs in ascending order, so each byte is XORed with the next byte's value
            // before that byte changes, and the last byte stays as is. Because the array is
            // static, every later AsyncLogger sees the result.
            for (int i = 0; i < xorKey.length - 1; ++i) {
                xorKey[i] ^= xorKey[i+1];
            }
         }
        encoder = new Md5Signer(xorKey);
        sink = new RotatingLogFile(prefix, config.getLogDirectory(), config.getLogFileSize(), config.getMaxNumBackups() + 1);
        sequence = 0;
        queue = new LinkedList<LogEntry>();
        sessionId = (new Random()).nextInt();
        // The drain thread is a daemon, so it does not keep the JVM alive, and entries still
        // queued when the JVM exits may never be written.
        Thread drainThread = new Thread() {public void run() {drainQueue();}};
        drainThread.setDaemon(true);
        drainThread.start();
    }

    public void log(Level level, String msg) {
        enqueue(level, msg, null);
    }

    public void enqueue(Level level, String message, Exception exception) {
        synchronized(this) {
            // The cap is 262144 entries. The sequence counter still advances for every new entry,
            // so a gap in the written sequence numbers marks where entries were discarded.
            if (queue.size() >= 1024*256) {
                // drop the oldest entry
                queue.removeFirst();
            }
            LogEntry logEntry = new LogEntry(level, message, exception, sequence++);
            queue.add(logEntry);
            notify();
        }
    }

    private String formatEntry(int sessionId, int sequence, Level level, String message, Exception exception) {
        StringBuilder builder = new StringBuilder();
        // The time is taken when the drain thread formats the entry, not when log was called, and
        // it is rendered in GMT. The header line is followed by "[LEVEL] message", an optional
        // exception line and a blank line.
        String timeStamp = dateFormat.format(Calendar.getInstance().getTime());
        builder.append(timeStamp);
        builder.append(" " + sessionId);
        builder.append(" " + sequence);
        builder.append(lineSeparator);
        builder.append("[");
        builder.append(level.toString());
        builder.append("] ");
        builder.append(message);
        builder.append(lineSeparator);
        if (exception != null) {
            builder.append(exception.toString());
            builder.append(lineSeparator);
        }
        builder.append(lineSeparator);
        return builder.toString();
    }

    private void drainQueue() {
        LogEntry logEntry = null;
        Object[] tmp = null;
        while (true) {
            synchronized(this) {
                try {
                // The thread waits only when the queue is empty. An interrupt is swallowed, and an
                // early wakeup just yields an empty batch before the loop waits again.
                if (queue.size() == 0) wait();
                }  catch( InterruptedException e ) { }
                // The batch is copied and the queue cleared under the lock, so producers can keep
                // enqueuing while this batch is written.
                tmp = queue.toArray();
                queue.clear();
                logEntry = null;
            }
            for (int i = 0; i < tmp.length; ++i) {
                writeEntry((LogEntry) tmp[i]);
            }
            tmp = null;
        }
    }

    private void writeEntry(LogEntry entry) {
        String s = formatEntry(sessionId, entry.sequence, entry.level, entry.message, entry.exception);
        byte[] bytes = encoder.lookupBytes(s);
        byte[] frame = Framing.frame(bytes);
        sink.write(frame);
    }

}
