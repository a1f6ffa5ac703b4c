/*
 * Windows variant of the session reader, run by the inherited reader loop. It polls every 500 ms
 * until the reader has input ready, then copies whatever is buffered to the output stream and
 * marks reading finished; it does not search for an ending read token.
 */
package com.sydalia.autodiscovery.shared.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SessionReaderThreadWindows extends SessionReaderThread
{

	public SessionReaderThreadWindows(Session session)
	{
		super(session);
		setName("SessionReaderThreadWindows " + session.getConnectionProperties().getHostName());
	}

	/**
	 * Windows variant: waits until input is ready, then copies the available
	 * input to the output stream without looking for an ending read token
	 */
	@Override
	protected void readInputStream() throws IOException
	{	
		String line = null;
		InputStreamReader isr = new InputStreamReader(m_inputStream, m_session.getSessionConfig().getEncoding());
		BufferedReader buffer = new BufferedReader(isr);
		char[] input;
        input  = new char[m_session.getSessionConfig().getReaderThreadBufferSize()];
        try
        {
        	// stopReading sets m_isInterrupted and interrupts this thread, which wakes the sleep;
        	// the exception is swallowed, and the flag ends the loop.
        	while(!m_isInterrupted && !buffer.ready()){
        		try{
        			Thread.sleep(500);	
        		}catch(InterruptedException e){
        			
        		}
        	}
			int bytesRead;
			// Stops once no more input is buffered, not at a token or end of stream.
			while(!m_isInterrupted && !isFinished() && buffer.ready() && ((bytesRead = buffer.read(input)) > -1))
			{
				line = new String (input,0,bytesRead);
				if (m_outputStream != null)
				{
					m_outputStream.write(line.getBytes(m_session.getSessionConfig().getEncoding()));
				}
			}
			
			if (m_isInterrupted)
			{
				// Clears the thread's interrupt status; run turns this IOException into a
				// SessionException.
				boolean isInteruppted = Thread.interrupted();
				throw new IOException("IOException is thrown since interruptedIOException should " + 
						"have been thrown (assuming it was caught by other code). interrupted value is: " + isInteruppted );
			}
			setIsFinished(true);
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			// Resets the flag so the next startReading cycle is not cut short.
			m_isInterrupted = false;
		}
	
	}

}
