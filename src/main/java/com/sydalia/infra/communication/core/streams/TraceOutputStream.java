/*
 * Copies every write to a trace stream and then to the wrapped stream, writing a header with the
 * given details and a timestamp to the trace once, before the first traced bytes. The trace gets
 * each chunk first, so a failure on the trace stream stops that chunk from reaching the original.
 */
package com.sydalia.infra.communication.core.streams;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Trace the outputstream to another outputstream while writing to regular output stream.   
 **/

public class TraceOutputStream extends OutputStream
{
	private OutputStream orig;	// original stream
	private OutputStream trace;
	
	private boolean headerDone = false;
	private String m_headerDetails;
	
	
	public TraceOutputStream(OutputStream _orig, OutputStream traceTarget, String headerDetails)
	{
		this.orig = _orig;
		this.trace = traceTarget;
		m_headerDetails = headerDetails;
	}
	
	
	public void write(int i) throws IOException
	{
		traceHeader();
		trace.write(i);
	    orig.write(i);
	}


	public void write(byte[] buffer) throws IOException
	{
		traceHeader();
		trace.write(buffer);
	    orig.write(buffer);
	}
	
	
	public void write(byte[] buffer, int off, int len) throws IOException
	{
		traceHeader();
		trace.write(buffer, off, len);
	    orig.write(buffer, off, len);
	}
	
	
    public void close() throws IOException
    {
        orig.close();
        // Only the original is closed; later writes or flushes then hit a null orig and throw
        // NullPointerException.
        orig = null;
    }
    
    private void traceHeader() throws IOException
    {
    	if (headerDone)
    		return;
    	// Set before writing, so a header write that throws is not retried.
    	headerDone = true;
    	String header = "\n\noutput trace (" + m_headerDetails + ") starting (" + new EnhancedTime().getTimeForTextMessage(true) + "):\n\n";
    	byte [] buf = header.getBytes("UTF-8");
    	trace.write(buf);
    }
    
    public void flush() throws IOException
    {
    	trace.flush();
        orig.flush();
    }
}
