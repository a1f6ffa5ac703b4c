package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *         This class is responsible for reading from the input stream
 *         until the ending read token is found or reading is stopped
 */
public class SessionReaderThread extends Thread
{
	
	protected InputStream m_inputStream;
	protected OutputStream m_outputStream;
	
	protected volatile boolean m_isFinished = false;
	protected volatile boolean m_exit = false;
	protected SessionException m_exception = null;
	protected Logger m_sessionLogger = null;
	protected Session m_session = null;
	protected volatile boolean m_isInterrupted = false;
	private String m_endingReadToken;
	
	private static final int START_READING_EVENT = 0;
	private static final int STOP_READING_EVENT = 1;
	
	/**
	 * Holds the current read event
	 */
	private AtomicInteger m_currentEvent = new AtomicInteger(-1); 
	
	public SessionReaderThread(Session session)
	{
		m_session = session;
		setName("SessionReaderThread " + session.getConnectionProperties().getHostName());
	}

	/**
	 * Must be called before startReading(). It clears the finished flag, so the read loop can run
	 * and stopReading() blocks until this pass ends.
	 */
	protected void setParams(String endingReadToken, InputStream input, OutputStream output, Logger sessionLogger)
	{
		m_endingReadToken = endingReadToken;
		m_inputStream = input;
		m_outputStream = output;
		m_exception = null;
		m_sessionLogger = sessionLogger;
		setIsFinished(false);
	}
	
	/**
	 * Start reader thread if it wasn't already
	 * and if it already started then call notify
	 */
	protected synchronized void startReading()
	{
		// The event is set before starting or notifying, so the reader sees it when it checks the
		// event.
		m_currentEvent.set(START_READING_EVENT);
		if (!this.isAlive())
		{
			if (ADLogger.finerActive(ADLogger.sharedlogger))
			{
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
																	   "SessionReaderThread thread of session " + m_session + " has been started", null);
			}
			// A Thread can be started only once, so every later request wakes the waiting thread
			// instead.
			this.start();
		}
		else
		{
			if (ADLogger.finestActive(ADLogger.sharedlogger))
			{
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "SessionReaderThread of session "
																		 + m_session + " was notified to start reading", null);
			}
			this.notify();
		}
	}
	
	/**
	 * interrupt thread if it's blocked for read
	 * then  after signal that it's finished 
	 * we can continue
	 */
	protected synchronized void stopReading()
	{
		if (ADLogger.finestActive(ADLogger.sharedlogger))
		{
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "Session reader thread of session "
																	+ m_session + " is stopped", null);
		}
		// The flag is set before interrupting so the read loop condition stops even if the
		// interrupt is absorbed elsewhere. wait() releases the monitor so readingCompleted() can
		// set the finished flag and notify.
		m_currentEvent.set(STOP_READING_EVENT);
		m_isInterrupted = true;
		this.interrupt();
		try
		{
			while (!isFinished())
			{
				wait();
			}
		} catch (InterruptedException e)
		{
			ADLogger.sharedlogger.log(Level.WARNING, "1005019", new Object[0]);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * In normal operation this thread is in a loop
	 * while wait to some one to wake it up and then read
	 * from input stream, this is done by calling "startReading"
	 * and after it finish the it notify that it has finished and go again to wait
	 */
	@Override
	public void run()
	{
		while (!m_exit)
		{
			try
			{
				// Consumes the start event, so one request gives exactly one read pass. A wake-up
				// for exit skips reading.
				if (m_currentEvent.compareAndSet(START_READING_EVENT, -1))
				{
					if (ADLogger.finestActive(ADLogger.sharedlogger))
					{
						ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "SessionReaderThread of session "
																				+ m_session + " starts reading input stream", null);
					}
					readInputStream();
				}
			} catch (IOException ioex)
			{
				if (ADLogger.finerActive(ADLogger.sharedlogger))
				{
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
																						"IOException because of timeout in SessionReaderThread of session " + m_session, null, ioex);
				}
				// The exception is only stored. readingCompleted() still runs, so a caller blocked
				// in stopReading() is released.
				SessionException sessionException = new SessionException("IOException occured. Unable to read "
																	+ "Read input stream since StreamSession has send interuppt",
																	1, ioex);
				setException(sessionException);
			}
			readingCompleted();
		}
	}
	
	/**
	 * Set a signal that the reading was finished
	 */
	private synchronized void readingCompleted()
	{
		if (m_currentEvent.get() != START_READING_EVENT)
		{
			m_isFinished = true;
		}
		boolean isInterrupted = isInterrupted();
		m_isInterrupted = false;
		if (ADLogger.finerActive(ADLogger.sharedlogger))
		{
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Interrupted flag is: " + m_isInterrupted + " .Thread interrupted status is: "
					+ isInterrupted + ". Both flags are set to false." +  " for session " + m_session, null);
		}
		//notify that the "is finished" flag has changed
		notify();

		try
		{
			if (ADLogger.finerActive(ADLogger.sharedlogger))
			{
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Going to wait for requests for session "
																		+ m_session, null);
			}
			while(!m_exit && m_currentEvent.get() != START_READING_EVENT)
			{
				wait();
				// The compareAndSet with the same value is an atomic check that the event is
				// START. Other wake-ups keep waiting, and exit() breaks out so run() ends.
				if (!m_exit && !m_currentEvent.compareAndSet(START_READING_EVENT, START_READING_EVENT))
				{
					if (ADLogger.finerActive(ADLogger.sharedlogger))
					{
						// Reader thread woke up while waiting inspite m_exit=false or start reading event wasn't called
						ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Reader thread woke up while waiting"
																		   				+ " inspite m_exit=false or start reading event wasn't called " 
																		   					+ "for session " + m_session, null);
					}
				}
				else
				{
					break;
				}
			}
		}catch (InterruptedException e)
		{
			ADLogger.sharedlogger.log(Level.WARNING, "1005020", new Object[0]);
		}
	}
	
	/**
	 * Read from input stream and write if to output stream (if available)
	 *  
	 * @throws IOException
	 */
	protected void readInputStream() throws IOException
	{
		String line = null;
		String partOfPrompt = "";
		String endingReadTokenLowerCase = EnhancedString.lower(m_endingReadToken);
		BufferedReader buffer = new BufferedReader(new InputStreamReader(m_inputStream, m_session.getSessionConfig().getEncoding()));
		int index = -1;
		char[] input = new char[m_session.getSessionConfig().getReaderThreadBufferSize()];
		try
		{
			if (ADLogger.finestActive(ADLogger.sharedlogger))
			{
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "end reading token is:" + endingReadTokenLowerCase, null);
			}
			
			int bytesRead;
			while(!m_isInterrupted && !isFinished() && ((bytesRead = buffer.read(input)) > -1))
			{	
				line = new String (input,0,bytesRead);				
				if (ADLogger.finestActive(ADLogger.sharedlogger))
				{
					ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "New read line is:" + line, null);
				}
				
				// A tail held back from the previous read is put in front so a token split across
				// reads is still found.
				line = partOfPrompt + line;
				// Too short to hold the token: keep everything and read more.
				if (line.length() < m_endingReadToken.length())
				{
					partOfPrompt = line;
					continue;
				}
				
				// The match ignores case and takes the last occurrence. Text after the token is
				// dropped.
				if ((index = EnhancedString.lower(line).lastIndexOf(endingReadTokenLowerCase)) >= 0)
				{
					//we found the end of reading token
					line = line.substring(0, index);
					String lineSeparetor = m_session.getLineSeparetor();
					// With token "$ ", separator "\n" and read "abc\n$ ", index is 4 and the
					// written line becomes "abc".
					if (line.endsWith(lineSeparetor))
					{
						//currently only the prompt should be after the line separator,
						//therefor the line separator need to be removed
						line = line.substring(0, line.length() - lineSeparetor.length()); 
					}
					setIsFinished(true);
					
					if (ADLogger.finerActive(m_sessionLogger))
					{
						m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, line + m_endingReadToken, null);
					}
				}
				else
				{
					// keep the tail in case the token is split between reads
					int startPrompt = line.length() - m_endingReadToken.length();	
					partOfPrompt = line.substring(startPrompt);
					line = line.substring(0,startPrompt);
					
					if (ADLogger.finerActive(m_sessionLogger))
					{
						m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, line, null);
					}
				}
				if (m_outputStream != null)
				{
					m_outputStream.write(line.getBytes(m_session.getSessionConfig().getEncoding()));
				}
			}
			
			// Thread.interrupted() clears the interrupt status, so the wait() in
			// readingCompleted() does not throw right away.
			if (m_isInterrupted)
			{
				boolean isInteruppted = Thread.interrupted();
				throw new IOException("IOException is thrown since interruptedIOException should " + 
						"have been thrown (assuming it was caught by other code). interrupted value is: " + isInteruppted );
			}
			// The stream ended without the token. The error is recorded, but the pass is still
			// marked finished.
			if (!isFinished())
			{
				setException(new SessionException("Reading from input has finished although ending reading " +
						"token wasn't found", 1));
			}
			setIsFinished(true);
		}
		catch(IOException e)
		{
			// The held-back tail is still written, so data read before the failure is not lost.
			if (m_outputStream != null)
			{
				if (ADLogger.finerActive(m_sessionLogger))
				{
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
							"Although IOException, already read data is wrote to the response output stream:" + partOfPrompt, null);
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, partOfPrompt, null);
				}
				m_outputStream.write(partOfPrompt.getBytes(m_session.getSessionConfig().getEncoding()));
			}
			throw e;
		}
		finally
		{
			// Reset so the next pass is not stopped at once.
			m_isInterrupted = false;
		}
	}

	/**
	 * 
	 * @return true iff the reading is finished
	 */
	protected synchronized boolean isFinished()
	{
		return m_isFinished;
	}

	/**
	 * Set if reading is finished
	 * 
	 * @param val
	 */
	protected synchronized void setIsFinished(boolean val)
	{
		m_isFinished = val;
	}
	
	/**
	 * Notify this thread to exit
	 */
	protected synchronized void exit()
	{
		m_exit = true;
		notify();
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "send notify to exit the SessionReaderThread", null);
	}
	
	/**
	 * @return true if there was an error during reading
	 */
	protected boolean hasError()
	{
		return getException() != null;
	}
	
	/**
	 * @return exception that been thrown during reading
	 */
	protected synchronized SessionException getException()
	{	
		return m_exception;
	}
	
	/**
	 * Set an exception when an error occurred
	 * 
	 * @param e
	 */
	private void setException(SessionException e)
	{
		m_exception = e;
	}

}
