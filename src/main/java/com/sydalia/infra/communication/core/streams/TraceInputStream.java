/*
 * Passes reads through to a wrapped input stream and copies every byte actually returned to a
 * separate trace stream. A header with the given details and a timestamp is written to the trace
 * once, on the first read call. That call makes the underlying read first, so the header still
 * comes before any traced bytes, even when the first read hits end of stream.
 */
package com.sydalia.infra.communication.core.streams;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Trace the data you are reading from the inputstream to the [on other] outputstream   
 **/

public class TraceInputStream extends InputStream
{
	private InputStream in;
	private OutputStream trace;
	
	private boolean headerDone = false;
	private String m_headerDetails;
	
	
	public TraceInputStream(InputStream origInput, OutputStream traceTarget, String headerDetails)
	{
		this.in = origInput;
		this.trace = traceTarget;
		m_headerDetails = headerDetails;
	}
	
	
	public int read() throws IOException
	{
		int i = in.read();
		traceHeader();
        if (i != -1)
        	trace.write((char)i);
        return i;
	}


	public int read(byte[] buffer) throws IOException
	{
		int n = in.read(buffer);
		traceHeader();
        // Only a positive count is traced, so -1 at end of stream and 0 for an empty request write
        // nothing.
        if (n > 0)
        	trace.write(buffer, 0, n);
        return n;
	}
	
	
	public int read(byte[] buffer, int off, int len) throws IOException
	{
		int n = in.read(buffer, off, len);
		traceHeader();
        if (n > 0)
        	trace.write(buffer, off, n);
        return n;
	}
	
	
    /**
     * Only the source is closed; the trace stream stays open.
     */
    public void close() throws IOException
    {
        in.close();
    }
    
    private void traceHeader() throws IOException
    {
    	if (headerDone)
    		return;
    	
    	headerDone = true;
    	
    	String header = "\n\ninput trace (" + m_headerDetails + ") starting (" + new EnhancedTime().getTimeForTextMessage(true) + "):\n\n";
    	byte [] buf = header.getBytes("UTF-8");
    	trace.write(buf);
    }
}
