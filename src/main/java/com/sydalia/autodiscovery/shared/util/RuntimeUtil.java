package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.logger.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RuntimeUtil {
	/**
	 * Five minutes in milliseconds: 300000 / 60000 = 5.
	 */
	private static final int DEFAULT_TIMEOUT = 300000;

	public static String runCommand(String command, boolean waitForOutput) throws Exception {
		return runCommand(command, null, waitForOutput);
	}

	public static String runCommand(String command, InputStream inputStream, boolean waitForOutput) throws Exception {
		String rc = null;
		Process process = null;
		Runtime runtime = Runtime.getRuntime();
		OutputStream outputStream = new ByteArrayOutputStream();

		try {
			// Run the command
			process = runtime.exec(command);

			Thread inputThread = null;
			final IOException[] inputError = new IOException[1];
			if (inputStream != null) {
				// The input is written on its own thread so that output can be read at the same time.
				// The process stdin is closed afterwards, which marks the end of input for the command.
				final Process inputProcess = process;
				final InputStream input = inputStream;
				inputThread = new Thread() {
					public void run() {
						try {
							sendInputStream(inputProcess, input);
						} catch (IOException e) {
							inputError[0] = e;
						}
					}
				};
				inputThread.start();
			}

			if (waitForOutput) {
				readProcessOutput(command, process, outputStream);
			}

			if (inputThread != null) {
				inputThread.join();
				if (inputError[0] != null) {
					throw inputError[0];
				}
			}

			// After a timeout, only the output gathered so far is returned.
			rc = outputStream.toString();
		} finally {
			// Close the streams of the process once its output has been read
			if (process != null && waitForOutput) {
				// When waitForOutput is false the command is left to run to completion, and the
				// result is an empty string.
				process.destroy();
			}
		}

		return rc;
	}

	/**
	 * 
	 * Pass along an InputStream's data to a process
	 * 
	 * @param process -
	 *          the Process that will receive the input
	 * @param inputStream -
	 *          the input stream that will be read from
	 * @throws IOException
	 */
	private static void sendInputStream(Process process, InputStream inputStream) throws IOException {
		OutputStream outputStream = null;

		try {

			outputStream = process.getOutputStream();

			int dataRead = inputStream.read();
			while (dataRead != -1) {
				outputStream.write(dataRead);
				dataRead = inputStream.read();
			}

			outputStream.flush();
		} finally {
			// The caller's inputStream is closed here too, even when copying fails.
			inputStream.close();
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Wait for the output of the process, up to DEFAULT_TIMEOUT milliseconds, and write it to an OutputStream.
	 * 
	 * @param command -
	 *          the command that was run
	 * @param process -
	 *          the current Process
	 * @param resultOutputStream -
	 *          the OutputStream that will be written to
	 * @throws Exception -
	 *           thrown in a variety of errors
	 */
	private static void readProcessOutput(String command, Process process, OutputStream resultOutputStream) throws Exception {
		// Get the streams from the process
		InputStreamToStringThread errorGobbler = new InputStreamToStringThread(process.getErrorStream(), resultOutputStream);
		// Both readers are given the same result stream.
		InputStreamToStringThread outputGobbler = new InputStreamToStringThread(process.getInputStream(), resultOutputStream);
		// Start gabbing for output on another thread
		errorGobbler.start();
		outputGobbler.start();

		// Wait for the output for 5 minutes at most
		try {
			// join returns quietly when the timeout passes, so a slow command gives partial output
			// rather than an error.
			outputGobbler.join(DEFAULT_TIMEOUT);
		} catch (InterruptedException e) {
			throw new Exception("Unable to run command:" + command, e);
		} finally {
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "Read the following output from the output stream: " + outputGobbler.getOutput()
					+ "\nRead the following error stream from the process" + errorGobbler.getOutput(), null);
		}
	}
}
