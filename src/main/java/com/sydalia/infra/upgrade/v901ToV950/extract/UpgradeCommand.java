package com.sydalia.infra.upgrade.v901ToV950.extract;

import com.sydalia.infra.upgrade.v950ToV951.UpgradeStringStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs one command line through "cmd.exe /c" on Windows or "/bin/ksh -c" elsewhere. The output
 * accessors require run() to have started the process first.
 */
public class UpgradeCommand {

	private String m_windowsFolder = null;
	private String m_cmdLine;
	private String m_workingFolder = null;
	private Process m_process;
	private boolean m_closeStdin = true;
	private boolean m_run = false;

	/**
	 * Constructor for a command provided as one command line string, run through the OS shell.
	 */
	public UpgradeCommand(String cmdLine) {
		m_cmdLine = cmdLine;
	}

	/**
	 * Set the working folder in which the command is run. If not set, the current working folder is used.
	 * 
	 * @param folder
	 */
	public void setWorkingFolder(String folder) {
		this.m_workingFolder = folder;
	}

	/**
	 * Set the windows folder to resolve location of cmd.exe executable if not set then automatically detected using
	 * environemnt variables, if possible.
	 * 
	 * @param folder
	 */
	public void setWindowsFolder(String folder) {
		m_windowsFolder = folder;
	}

	/**
	 * Set if command stdin should be closed by default true - stdin is closed after running the process
	 * 
	 * @param close
	 */
	public void setCloseStdin(boolean close) {
		m_closeStdin = close;
	}

	/**
	 * Run the command set in the UpgradeCommand constructor call set other parameter if needed
	 * 
	 * @throws Exception
	 * 
	 */
	public void run() throws Exception {
		String[] commands = new String[3];
		String osName = System.getProperty("os.name");
		// Any os.name starting with "Win" is treated as Windows; every other OS uses ksh.
		if (osName.startsWith("Win")) {
			if (m_windowsFolder != null) {
				commands[0] = m_windowsFolder + "\\system32\\cmd.exe";
			} else {
				try {
					commands[0] = System.getenv("windir") + "\\system32\\cmd.exe";
				} catch (Exception e) {
					throw new Exception("failed running command (" + m_cmdLine + ")", e);
				}
			}
			commands[1] = "/c";
		} else { // UNIX based operating system
			commands[0] = "/bin/ksh";
			commands[1] = "-c";
		}
		commands[2] = m_cmdLine;

		try {
			if (m_workingFolder == null) {
				// A null environment makes the child inherit this process's environment.
				m_process = Runtime.getRuntime().exec(commands, null);
			} else {
				m_process = Runtime.getRuntime().exec(commands, null, new File(m_workingFolder));
			}

			// Set only after exec succeeded. checkRun relies on this flag.
			m_run = true;

			// Closing stdin gives the child end of input, so it cannot block waiting to read.
			if (m_closeStdin)
				m_process.getOutputStream().close();

		} catch (IOException e) {
			throw new Exception("failed running command (" + m_cmdLine + ")", e);
		}

	}

	/**
	 * get stdout of process as string. Note that if the stdout stream was already read through getStdoutStream, the
	 * result would be an empty string. By default, the stdin of the running process is closed at the end of the run()
	 * method
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getStdout() throws Exception {
		checkRun();

		try {
			InputStream cmdIn = new BufferedInputStream(m_process.getInputStream());
			return this.loadToString(cmdIn);
		} catch (Exception e) {
			throw new Exception("error loading command stdout(" + m_cmdLine + ")", e);
		}
	}

	/**
	 * return stderr stream - see getStdout
	 * 
	 * @return
	 * @throws Exception
	 */
	public InputStream getStderrStream() throws Exception {
		checkRun();
		return m_process.getErrorStream();
	}

	/**
	 * see getStderrStream
	 * 
	 * @return
	 * @throws Exception
	 */
	public InputStream getStdoutStream() throws Exception {
		checkRun();
		return m_process.getInputStream();
	}

	/**
	 * Throws unless run() has started the process.
	 */
	private void checkRun() throws Exception {
		if (m_run) {
			return;
		}

		throw new Exception("invalid usage, call to run() method missing");
	}

	/**
	 * get Stdout and stderr into one result.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getAllResult() throws Exception {
		// Stderr is read on its own thread while stdout is read, so a child that fills the stderr
		// pipe is not left blocked. Each stream is closed after it is read.
		FutureTask<String> stderr = new FutureTask<String>(this::getStderr);
		new Thread(stderr).start();
		String stdout = getStdout();
		try {
			return stdout + "\n" + stderr.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * get sterr as string - see getStdout
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getStderr() throws Exception {
		try {
			InputStream cmdIn = new BufferedInputStream(m_process.getErrorStream());
			return this.loadToString(cmdIn);
		} catch (Exception e) {
			throw new Exception("error loading command stderr(" + m_cmdLine + ")", e);
		}
	}

	/**
	 * load the input stream to string. when reached end of stream, the stream is closed. Used by getStdout and
	 * getStderr to return strings of output from the process
	 * 
	 * @param in
	 *            input stream form which the string is created
	 * @return
	 * @throws Exception
	 */
	public String loadToString(InputStream in) throws Exception {
		try {
			UpgradeStringStream uss = new UpgradeStringStream(in);
			uss.setCloseInputOnEnd(true);
			return uss.loadAllToString();
		} catch (IOException e) {
			throw new Exception("error loading from stream", e);
		}
	}

	/**
	 * return the standard input stream of the running command requires calling of run() before
	 * 
	 * @return
	 */
	public OutputStream getStdinStream() {
		return m_process.getOutputStream();
	}

	/**
	 * wait until the running process terminates
	 * 
	 * @throws Exception
	 */
	public void waitForCompletion() throws Exception {
		// Blocks until the process exits; the exit code is not checked.
		try {
			m_process.waitFor();
		} catch (Exception e) {
			throw new Exception("error waiting for process (" + m_cmdLine + ")", e);
		}
	}

}
