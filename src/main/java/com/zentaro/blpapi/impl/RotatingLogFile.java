/*
 * Appends byte buffers to a log file and rotates it on reaching a size limit, keeping files named
 * name.log, name.log.1 and so on, up to index n-1. Each write checks the live file's size; when it
 * is full, rotate takes a FileLockGuard lock, shifts the numbered files up by one, copies the live
 * file to .1, and truncates the live file in place so the open stream keeps writing to it. Errors
 * are swallowed or printed and are never thrown to the caller.
 */
package com.zentaro.blpapi.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

class RotatingLogFile {
	public RotatingLogFile(String logFileName, String logFileDir, int sz, int n)
	{
	    m_logFileDir     = logFileDir;
	    m_logFileMaxSize = sz;
	    m_logFileTot     = n;

		// Slashes become underscores so the name cannot reach into subdirectories; for example
		// "a/b" becomes "a_b". Paths are built by plain concatenation, so logFileDir must end with
		// a separator.
		m_fname = logFileName.replace('/', '_');

		m_fileLock = new FileLockGuard(m_logFileDir, m_fname);
		try {
		    // The file opens in append mode. If opening fails the stream stays null and every
		    // write becomes a no-op.
		    m_outStream = new FileOutputStream(m_logFileDir+m_fname+".log", true);
		}
		catch (Exception e) {
		    m_outStream = null;
		}
	}
	
	public void write(byte[] buf) {
		try {
		    if (m_outStream == null)
		        return;
			if (isFull()) {
				rotate();
			}
			// The second check means a buffer is dropped rather than written past the limit when
			// rotation did not empty the file, for example because the lock was held elsewhere.
			if (!isFull()) {
			    m_outStream.write(buf);
			    m_outStream.flush();
			}
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		}
	}

	private String rotatedFileName(int i)
	{
		return (i == 0) ? m_logFileDir+m_fname+".log" 
					    : m_logFileDir+m_fname+".log."+i;
	}
	
	private boolean isFull() {
	    try {
		    // Reads the size of the underlying file through the channel. An I/O error counts as
		    // not full, so writing continues.
		    return m_outStream.getChannel().size() >= m_logFileMaxSize;
	    } catch (IOException ex){
	        return false;
	    }
	}

	private void copyFile(String src, String dst) {
	    FileChannel sChan = null, dChan = null;
	    try {
	    	sChan = new FileInputStream(src).getChannel();
	    	dChan = new FileOutputStream(dst).getChannel();
	    	sChan.transferTo(0, sChan.size(), dChan);
	    }
	    catch (Exception e) {
	        // ignore
	    }
	    finally {
	        try {
	            if (sChan != null)
	                sChan.close();
	        } catch (IOException ex1) {
	        }
	        try {
	            if (dChan != null)
	                dChan.close();
	        } catch (IOException ex2) {
	        }
	    }
	}

    private void renameFile(String src, String dst) {
        File srcF = new File(src);
        File dstF = new File(dst);
        try { 
            // The target is deleted first because File.renameTo can fail when the destination
            // already exists on some platforms.
            dstF.delete();
            srcF.renameTo(dstF);	        
        } catch (Exception e) {
            // ignore
        }
    }
    
	private void rotate() {
		if (!m_fileLock.tryLock())
		    return;
		
		try {
		    // The size is checked again under the lock, since another holder of the lock may
		    // already have rotated the file.
		    if (m_outStream.getChannel().size() >= m_logFileMaxSize) {
		        // collect the consecutive existing log files, stopping at the first gap
		        ArrayList<Integer> idxs = new ArrayList<Integer>();
		        // The loop stops at the first missing file and goes no higher than index tot-2.
		        // With tot=3 it looks at .log and .log.1, so rotation moves .log.1 to .log.2,
		        // overwriting the oldest, and then copies .log to .log.1.
		        for (int i=0; i<m_logFileTot-1; i++) {
		            try
		            {
		                File f = new File(rotatedFileName(i));
		                if (!f.exists())
		                    break;
		                idxs.add(new Integer(i));
		            } catch (Exception e) {
		                // ignore
		            }
		        }

		        // Moving from the highest index down means each rename target has already been
		        // moved out of the way.
		        for (int i=idxs.size()-1; i>=0; i--) {
		            try
		            {
		                Integer j = idxs.get(i);
		                int    k = j.intValue();
		                // Index 0 is copied rather than renamed because m_outStream stays open on
		                // it; the truncate below then empties it.
		                if (k == 0)
		                    copyFile(rotatedFileName(k), rotatedFileName(k+1));
		                else
		                    renameFile(rotatedFileName(k), rotatedFileName(k+1));
		            } catch (Exception e) {
		                // ignore
		            }
		        }

		        try {
		            // Truncating through the open channel resets the live file to zero length, and
		            // append mode puts later writes at the new end.
		            m_outStream.getChannel().truncate(0);
		        } catch (Exception e) {
		            // ignore
		        }
		    }
		} catch (Exception ex) {
		    // ignore
		}

		// Every step above catches its own exceptions, so this unlock is always reached once the
		// lock was taken.
		m_fileLock.unlock();
	}
	
	private String             m_logFileDir;
	private int                m_logFileMaxSize;
	private int                m_logFileTot;
	private FileLockGuard      m_fileLock;
	private String             m_fname;
	private FileOutputStream   m_outStream;
}
