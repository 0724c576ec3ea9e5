package com.zentaro.blpapi.impl;

import java.util.logging.Logger;

/**
 * The one place the library's classes get their java.util.logging loggers from.
 */
public class LoggerFactory {
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
