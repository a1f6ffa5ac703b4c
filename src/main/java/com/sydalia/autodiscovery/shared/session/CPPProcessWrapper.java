package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.InputStreamToStringThread;
import com.sydalia.shared.logger.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread handles running the cppi process and reading its results. Running it in its own
 * thread lets the caller stop waiting for it once a timeout expires.
 */
public class CPPProcessWrapper extends Thread {

	private String m_command;
	private String m_commandNoArgs;
	private InputStream m_inputStream;
	private OutputStream m_outputStream;
	private SessionException m_ExceptionThrown;
	private String m_hostName;
	private long m_timeout;

	
	public CPPProcessWrapper(String hostName, String command, String commandNoArgs, InputStream inputStream, OutputStream outputStream, long timeout) {
		m_hostName = hostName;
		m_command = command;
		m_inputStream = inputStream;
		m_outputStream = outputStream;
		m_timeout = timeout;
		m_commandNoArgs=commandNoArgs;
		
		setName("CPPProcessWrapper "+hostName);
	}

	/**
	 * run the m_command command. The result would be written to the outputstream specified in the
	 * process.
	 */
	public void run() {
		Runtime runtime = Runtime.getRuntime();
		Process process=null;
		
		try {
			process = runtime.exec(m_command);
			Thread inputThread = null;
			if (m_inputStream != null) {
				// The input is written on its own thread so that the output is read at the same time.
				final Process inputProcess = process;
				inputThread = new Thread() {
					public void run() {
						try {
							sendInputStream(inputProcess);
						} catch (IOException ex) {
							m_ExceptionThrown = new SessionException("1005057", new Object[] { m_commandNoArgs, m_hostName, ex.getCause()}, 1, ex);
						}
					}
				};
				inputThread.start();
			}

			readProcessOutput(process, m_outputStream);
			if (inputThread != null)
				inputThread.join();

		} catch (IOException ex) {
			m_ExceptionThrown = new SessionException("1005057", new Object[] { m_commandNoArgs, m_hostName, ex.getCause()}, 1, ex);
		} catch (SessionException e) {
			m_ExceptionThrown = e;
		} catch (InterruptedException e) {
			m_ExceptionThrown = new SessionException("1005055", new Object[] { m_commandNoArgs, m_hostName }, 1, e);
		} finally {
			if (process != null)
				process.destroy();
		}
	}

	/**
	 * return a SessionException that was thrown, or null, if the process exited successfully.
	 * 
	 * @return
	 */
	public SessionException getSessionExceptionThrown() {
		return m_ExceptionThrown;
	}

	/**
	 * feed the process with the input stream.
	 * 
	 * @param process
	 * @throws IOException
	 */
	private void sendInputStream(Process process) throws IOException {

		OutputStream outputStream = null;

		try {
			outputStream = process.getOutputStream();
			int dataRead = m_inputStream.read();
			while (dataRead != -1) {
				outputStream.write(dataRead);
				dataRead = m_inputStream.read();
			}

			outputStream.flush();

		} finally {
			m_inputStream.close();
			if (outputStream != null)
				outputStream.close();
		}
	}

	/**
	 * Read the process input and error streams, writing the output to the outputstream. The streams
	 * are read in separate threads.
	 * 
	 * @param process
	 * @param resultOutputStream
	 * @throws SessionException
	 */
	private void readProcessOutput(Process process, OutputStream resultOutputStream) throws SessionException {
		InputStreamToStringThread errorGobbler, outputGobbler;
		errorGobbler = new InputStreamToStringThread(process.getErrorStream(), resultOutputStream);
		outputGobbler = new InputStreamToStringThread(process.getInputStream(), resultOutputStream);

		errorGobbler.start();
		outputGobbler.start();
		try {
			outputGobbler.join(m_timeout);
			errorGobbler.join(m_timeout);
		} catch (InterruptedException e) {
			throw new SessionException("1005055", new Object[] { m_commandNoArgs, m_hostName }, 1, e);
		} finally {
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "Read the following output from the output stream: " + outputGobbler.getOutput()
					+ "\nRead the following error stream from the process" + errorGobbler.getOutput(), null);
		}

		String processError = errorGobbler.getOutput();
		if (processError != null && !processError.equals(""))
			throw new SessionException("1005057", new Object[] { m_commandNoArgs, m_hostName, processError }, 1);
	}

}
