package com.zentaro.blpapi.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Combines an in-process write lock with an OS lock on the file directory + prefix + ".lck";
 * directory is joined without a separator, so it must end with one.
 */
public class FileLockGuard {
    private String lockPath;
    private FileOutputStream lockStream = null;
    private FileLock fileLock = null;

    public FileLockGuard(String directory, String prefix) {
        this.lockPath = directory + prefix + ".lck";
        this.rwLock = new ReentrantReadWriteLock();
    }

    ReentrantReadWriteLock rwLock;

    private final int RETRY_MS = 100;

    public boolean lock() {
        return tryLockWithTimeout(-1);
    }

    /**
     * Gives up after about a millisecond instead of waiting while the lock is held elsewhere.
     */
    public boolean tryLock() {
        return tryLockWithTimeout(1);
    }

    // waits up to timeoutMs for the lock file; a non-positive timeout keeps retrying
    public boolean tryLockWithTimeout(int timeoutMs) {
        try {
            // A non-positive timeout waits for the in-process lock without a limit; the
            // retrying below applies only to the file lock.
            if (timeoutMs <= 0) {
                rwLock.writeLock().lockInterruptibly();
            } else if (!rwLock.writeLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException ix) {
            return false;
        }
        // The file-lock deadline starts here, after the in-process lock was taken, so the total
        // wait can exceed timeoutMs.
        long startTimeMs = System.currentTimeMillis();
        while (true) {
            try {
                if (lockStream == null) {
                    lockStream = new FileOutputStream(lockPath);
                }
                FileChannel channel = lockStream.getChannel();
                // tryLock gives null while another process holds the lock; any other exception is
                // ignored and counts as not acquired.
                fileLock = channel.tryLock();
            } catch (FileNotFoundException e) {
                // The lock file cannot be created, so waiting would never end.
                rwLock.writeLock().unlock();
                return false;
            } catch (Exception ignore) {
            }
            if (fileLock == null) {
                // sleep
                try {
                    if (timeoutMs <= 0) {
                        Thread.sleep(RETRY_MS);
                    } else {
                        long elapsedMs = System.currentTimeMillis() - startTimeMs;
                        if (elapsedMs < timeoutMs) {
                            // Sleeps in 100 ms steps with the last one cut short to hit the
                            // deadline, e.g. timeout 250 sleeps 100, 100, then 50.
                            if (timeoutMs - elapsedMs > RETRY_MS) {
                                Thread.sleep(RETRY_MS);
                            } else {
                                Thread.sleep(timeoutMs - elapsedMs);
                            }
                        } else {
                            // Every false return after taking the in-process lock gives it back,
                            // so unlock must only follow a true result.
                            rwLock.writeLock().unlock();
                            return false;
                        }
                    }
                } catch (InterruptedException ix) {
                    rwLock.writeLock().unlock();
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Must run on the thread that got the lock, since the write lock's unlock throws
     * IllegalMonitorStateException otherwise; the lock file is deleted after its stream closes.
     */
    public void unlock() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException ignore) {
            }
            fileLock = null;
        }
        if (lockStream != null) {
            try {
                lockStream.close();
                File file = new File(lockPath);
                file.delete();
            } catch (IOException ignore) {
            }
            lockStream = null;
        }
        rwLock.writeLock().unlock();
    }
    
}
