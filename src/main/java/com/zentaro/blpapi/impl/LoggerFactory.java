package com.zentaro.blpapi.impl;

import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

/**
 * The one place the library's classes get their java.util.logging loggers from.
 */
public class LoggerFactory {
    // The parent of the library's loggers (all named "blpapi..."): its handler prints their
    // records in LogFormatter's layout, and they do not go on to the root handler as well. Held
    // here so the logger, and with it the handler, is not collected.
    private static final Logger PARENT = Logger.getLogger("blpapi");

    static {
        // ConsoleHandler writes to System.err. This block runs when the class is first used,
        // before the first logger is handed out.
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new LogFormatter());
        PARENT.addHandler(handler);
        PARENT.setUseParentHandlers(false);
    }

    public static Logger getLogger(String name) {
        // java.util.logging picks a logger's parent from its dotted name, so only names under
        // "blpapi." get the handler above.
        return Logger.getLogger(name);
    }
}
