package com.sydalia.infra.communication.core.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper for an inputstream that detects a trailer when needed.
 * if end of file was reached without seeing the trailer - throws IOException, 
 * adding to its message an error message which is received on method constructor
 **/

public class ExceptionHandlingInputStream extends InputStream
{
	private InputStream orig;
	/**
	 * Holds the last trailerLen bytes read but not yet returned. Output lags the source by that
	 * much, so the trailer itself is never returned.
	 */
	private byte[] myBuffer;

	private boolean readDone;
	private boolean trailerFound;
	private boolean gotEof;
	
	private byte[] tempBuf;
	private int trailerLen;
	private String actionMessage;
	private boolean closed = false;
	
	
	public ExceptionHandlingInputStream(InputStream origInput, String action)
	{
		this.orig = origInput;
		trailerLen = "LiStEnEr".length();
		// Double size, so the short-read path can keep the held bytes followed by up to trailerLen
		// new ones.
		myBuffer = new byte[2 * trailerLen];
		tempBuf = new byte[1];
		readDone = false;
		trailerFound = false;
		gotEof = false;
		actionMessage = action;
	}
	
	
	public int read() throws IOException
	{
		if (closed)
			return -1;

		fillMyBuffer();
		int n = bufferedRead(tempBuf, 0, 1);
		if (n == 1)
			return tempBuf[0] & 0xff;
		else
			return -1;
	}


	public int read(byte[] buffer) throws IOException    
	{
		if (closed)
			return -1;

		fillMyBuffer();
		return bufferedRead(buffer, 0, buffer.length);
	}
	
	
	public int read(byte[] buffer, int off, int len) throws IOException    
	{
		if (closed)
			return -1;

		fillMyBuffer();
		return bufferedRead(buffer, off, len);
	}
	
    public void close() throws IOException
    {
    	closed = true;
        orig.close();
    }
    
    
    private int bufferedRead(byte[] buffer, int off, int len) throws IOException
    {
    	if (closed)
    		return -1;

    	if (gotEof)
    	{
    		checkTrailer();	// if not found trailer - throw exception.
    		return -1;
    	}

        // Held bytes go first into the caller's buffer, and the last trailerLen bytes are held
        // back again. For example, with len 100 and 50 new bytes: 58 bytes are placed, 50 are
        // returned, and the last 8 are kept.
        if (len > trailerLen)	// read directly from the underlying stream.
        {
        	// copy backwards (off pos) local buffer to return buffer.
        	int j = off;
        	for (int i=0; i<trailerLen; i++)
        	{
        		buffer[j] = myBuffer[i];
        		j++;
        	}
        	int n = orig.read(buffer, (trailerLen + off), len - trailerLen);
            if (n == -1)
            {
            	gotEof = true;
            	checkTrailer();	// if not found trailer - throw exception.
            	return -1;
            }
            
            int newBufferSize = n + trailerLen;
            
            // search for the trailer at the end of the data read.
            seekTrailer(buffer, off, newBufferSize);
            
            // copy back my usedup local buffer. 
        	for (int i=0; i<trailerLen; i++)
        	{
        		myBuffer[i] = buffer[i+n+off];
        	}

        	return n;
        }
        else
        {
        	int n;
        	int toRead = len;
            // Loops until exactly len bytes arrive, because the held bytes are shifted by len
            // afterwards.
            while (toRead > 0)
            {
                n = orig.read(myBuffer, (trailerLen + len - toRead), toRead);
                if (n == -1)
                {
                    seekTrailer(myBuffer, 0, trailerLen + len - toRead);	// use end of buffer 

                	gotEof = true;
                    checkTrailer();
                    
                    // copy buffer to destination buffer.
                	for (int i=0; i<(len - toRead); i++)
                		buffer[i + off] = myBuffer[i];
                    
                	return (len - toRead);
                }
                else
                {
            		toRead -= n;            		
                }
            }
            
            // seek for trailer in last part of buffer. 
            seekTrailer(myBuffer, 0, trailerLen + len - toRead);
            
            // copy buffer to destination buffer
        	for (int i=0; i<len; i++)
        		buffer[i + off] = myBuffer[i];

        	// save last trailerLen bytes for next read
            for (int i=0; i<trailerLen; i++)            
            	myBuffer[i] = myBuffer[i+len];
            
        	return len;
        }
    }

    
    
    
    /**
     * Runs once, priming with the first trailerLen bytes. A source shorter than that always fails.
     */
    private void fillMyBuffer() throws IOException
    {
        if (readDone)
            return;
        else
            readDone = true;
        
        int n;
        int left = trailerLen;
        while (left > 0)
        {
            n = orig.read(myBuffer, (trailerLen - left), left);
            if (n == -1)
            {
                failed();
            }
            else
            {
            	left -= n;
            }
        }
        
        seekTrailer(myBuffer, 0, trailerLen);
    }
    
    
    
    /**
     * Checks only the last trailerLen bytes of the range. A match closes the stream, so later
     * reads return -1.
     */
    private void seekTrailer (byte[] buffer, int off, int len) throws IOException
    {
        // search for trailer.
        int j = off + len - "LiStEnEr".length();
        for (int i = 0; i < "LiStEnEr".length(); i++)
        {
            if (! (("LiStEnEr".getBytes("UTF-8"))[i] == buffer[j]))
                return; 
            j++;    
        }
        trailerFound = true;
        close();
    }
    
    
    /**
     * End of data without the trailer means the server class stopped mid-stream.
     */
    private void checkTrailer() throws IOException
    {
    	if (!trailerFound)
    		failed();
    }
    
    private void failed() throws IOException
    {
        throw new IOException("server class failed, see server log for error(trailer not found in stream). " + actionMessage);
    }
    
}
