/*
 * Checks that FileLockGuard.lock returns false, within five seconds, for a path under a temporary
 * directory that does not exist.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class FileLockGuardTest {

    @Test(timeout = 5000)
    public void lockInAMissingDirectoryFails() {
        String missing = new File(System.getProperty("java.io.tmpdir"), "no-such-dir-" + System.nanoTime())
                + File.separator;
        assertFalse(new FileLockGuard(missing, "session").lock());
    }
}
