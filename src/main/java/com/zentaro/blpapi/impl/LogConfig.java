/*
 * Holds logging settings built from name/value pairs passed to configure: whether logging is on,
 * the rotation file size in bytes, the number of backups, and the log directory. Unrecognized
 * names are ignored, so the defaults remain: disabled, 2097152 bytes (2 MB), three backups, and
 * the directory from defaultLogDirectory.
 */
package com.zentaro.blpapi.impl;

import java.io.File;

public class LogConfig {

    static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private boolean  enabled = false;
    private int      logFileSize = 2097152;
    private int      maxNumBackups = 3;
    private String   logDirectory = defaultLogDirectory();

    public void configure(String name, String value) {
        // The "Logging." and "Rotation." prefixes are matched case-sensitively, while the names
        // after them are compared ignoring case.
        if (!name.startsWith("Logging.")) {
            return;
        }
        name = name.substring("Logging.".length());

        if (name.compareToIgnoreCase("Enabled") == 0) {
            setEnabled(value);
        } else if (name.compareToIgnoreCase("FilePath") == 0) {
            setFilePath(value);
        } else if (name.startsWith("Rotation.")) {
            name = name.substring("Rotation.".length());
            if (name.compareToIgnoreCase("LogFileSize") == 0) {
                setLogFileSize(value);
            } else if (name.compareToIgnoreCase("MaxNumBackups") == 0) {
                setMaxNumBackups(value);
            } else {
                // Ignore.
            }
        } else {
            // Ignore.
        }
    }

    /**
     * Values other than bloomberg, temp or home are ignored and leave the directory unchanged. The
     * temp and home paths end in the file separator.
     */
    void setFilePath(String path) {
        if (path.compareToIgnoreCase("bloomberg") == 0) {
            // keep the default directory
        } else if (path.compareToIgnoreCase("temp") == 0) {
            logDirectory = getTempDirectory();
        } else if (path.compareToIgnoreCase("home") == 0) {
            logDirectory = getHomeDirectory();
        }
    }

    /**
     * Uses the Bloomberg/Log folder under the temp directory when it already exists, and otherwise
     * the temp directory itself. Either way the path ends in a separator.
     */
    private String defaultLogDirectory() {
        String ret = getTempDirectory();
        String log = getTempDirectory() +
                     "Bloomberg" + FILE_SEPARATOR +
                     "Log";
        File file = new File(log);
        if (file.exists() && file.isDirectory()) {
            ret = log + FILE_SEPARATOR;
        }
        return ret;
    }

    // Get temporary directory on the system with the file separator at the end
    private static String getTempDirectory() {
        String tmp = System.getProperty("java.io.tmpdir");
        if (!tmp.endsWith(FILE_SEPARATOR))
            tmp += FILE_SEPARATOR;
        return tmp;
    }

    // Get user's default directory on the system with the file separator at the end
    private static String getHomeDirectory() {
        String home = System.getProperty("user.home");
        if (!home.endsWith(FILE_SEPARATOR))
            home += FILE_SEPARATOR;
        return home;
    }

    /**
     * Any value other than true, in any case, disables logging.
     */
    private void setEnabled(String enabledArg) {
        if (enabledArg.compareToIgnoreCase("true") == 0)
            enabled = true;
        else
            enabled = false;
    }

    /**
     * A value containing MB is taken as megabytes, so "5MB" gives 5 * 1024 * 1024 = 5242880. Text
     * that fails to parse, such as "5 MB", leaves the previous size.
     */
    private void setLogFileSize(String size) {
        try {
            if (size.indexOf("MB") >= 0)
                logFileSize = 1024 * 1024
                        * Integer.parseInt(size.substring(0, size.indexOf("MB")));
            else {
                logFileSize = Integer.parseInt(size);
            }
        }
        catch (Exception e) {
            // Ignore exception.   Keep default.
        }
    }

    /**
     * Unlike the file size, a bad number here throws NumberFormatException out of configure.
     */
    private void setMaxNumBackups(String num) {
        maxNumBackups = Integer.parseInt(num);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLogFileSize() {
        return logFileSize;
    }

    public int getMaxNumBackups() {
        return maxNumBackups;
    }

    public String getLogDirectory() {
        return logDirectory;
    }
}
