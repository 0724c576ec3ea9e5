/*
 * Checks that a library logger publishes through exactly one handler, and that its formatter lays
 * a record out as logger name, method, level and the message with its parameters filled in.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggerFactoryTest {
    @Test
    public void aLibraryRecordIsPrintedOnceWithItsValues() {
        Logger logger = LoggerFactory.getLogger("blpapi.PlatformConnection.1");
        List<Handler> handlers = new ArrayList<Handler>();
        // Walks up the parents the way java.util.logging publishes, stopping at the first logger
        // that does not pass records on; a second handler on the way would print each record
        // twice.
        for (Logger l = logger; l != null; l = l.getParent()) {
            handlers.addAll(Arrays.asList(l.getHandlers()));
            if (!l.getUseParentHandlers()) {
                break;
            }
        }
        assertEquals(1, handlers.size());

        LogRecord record = new LogRecord(Level.INFO, "Session established with: %1$s");
        record.setParameters(new Object[] {"localhost/127.0.0.1:8194"});
        record.setLoggerName(logger.getName());
        record.setSourceMethodName("onNegotiated");
        String line = handlers.get(0).getFormatter().format(record);
        // The first 24 characters of the formatted line are left out of the comparison; %1$s is
        // filled from the record's parameters.
        assertEquals("blpapi.PlatformConnection.1  onNegotiated [INFO] Session established with: "
                + "localhost/127.0.0.1:8194" + System.getProperty("line.separator"),
                line.substring(24));
    }
}
