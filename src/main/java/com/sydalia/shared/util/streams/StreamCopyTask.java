/*
 * Copies one stream into another on whichever thread runs it, using EnhancedInputStream.copyTo,
 * which closes the input but here is told to leave the output open. Any failure is stored rather
 * than thrown. m_isDone is set afterwards, so a poller that sees isDone() true can then read
 * getError() to learn whether the copy failed.
 */
package com.sydalia.shared.util.streams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * a class to perform heavy tasks of copying a stream to different stream in a different thread 
 *
 */
public class StreamCopyTask implements Runnable {
    private InputStream  m_in;
    private OutputStream m_out;
    private volatile Throwable m_error;
    private boolean      m_consoleDebug = false;
    private boolean      m_flush        = false;
    private volatile boolean m_isDone   = false;
    
    public StreamCopyTask(InputStream in, OutputStream out) {
	super();
	m_in    = in;
	m_out   = out;
	m_error = null;
    }
    
    public void setConsoleDebug(boolean debug) {
	m_consoleDebug = debug;
    }

    public void setFlush(boolean flush) {
	m_flush = flush;
    }
    
    @Override
    public void run() {
	EnhancedInputStream enhanced = new EnhancedInputStream(m_in);
	enhanced.setConsoleDebug(m_consoleDebug);
	// The caller keeps ownership of the output stream and must close it.
	enhanced.setCloseOutputOnEnd(false);
	enhanced.setFlush(m_flush);
	try {
	    enhanced.copyTo(m_out);
	}
	catch (Throwable e) {
	    m_error = e;
	}
	m_isDone = true;
    }

  
    public Throwable getError() {
	return m_error;
    }
    
    public boolean isDone() {
	return m_isDone;
    }
    
}
