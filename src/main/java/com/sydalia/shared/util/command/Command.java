/*
 * Runs one shell command line as a child process and exposes its output. run builds a
 * three-element argument array, cmd.exe /c on Windows and /bin/ksh -c elsewhere, then starts the
 * process, optionally in a working folder, and by default closes its stdin. The getters then read
 * stdout and stderr, and waitForCompletion waits for exit. run must come first; getStdout,
 * getStdoutStream and getStderrStream check this through m_run.
 */
package com.sydalia.shared.util.command;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class Command
{
	private String m_windowsFolder = null;

	private String m_cmdLine;
	private String m_workingFolder = null;
	private Process m_process;
	private boolean m_closeStdin = true;
	private boolean m_run = false;

	public Command(String cmdLine)
	{
		m_cmdLine = cmdLine;
	}

	public void setWorkingFolder(String folder)
	{
		m_workingFolder = folder;
	}

	public void setWindowsFolder(String folder)
	{
		m_windowsFolder = folder;
	}

	public void setCloseStdin(boolean close)
	{
		m_closeStdin = close;
	}

	public void run() throws PssInternalException
	{
		String[] commands = new String[3];
		if (new LocalOsDetails().isWindowsMachine())
		{
			if (m_windowsFolder != null)
			{
				// m_windowsFolder replaces the windir environment variable as the root for
				// cmd.exe, e.g. C:\Windows gives C:\Windows\system32\cmd.exe.
				commands[0] = m_windowsFolder + "\\system32\\cmd.exe";
			}
			else
			{
				try
				{
					commands[0] = System.getenv("windir") + "\\system32\\cmd.exe";
				}
				catch (Exception e)
				{
					throw new InfraException(e, "failed running command (" + m_cmdLine + ")");
				}
			}
			commands[1] = "/c";
		}
		else
		{
			commands[0] = "/bin/ksh";
			commands[1] = "-c";
		}

		// The whole command line is passed as one argument, so the shell rather than Java splits
		// it and handles quoting, pipes and redirection.
		commands[2] = m_cmdLine;

		try
		{
			if (m_workingFolder == null)
			{
				// A null environment array makes the child inherit this process's environment.
				m_process = Runtime.getRuntime().exec(commands, null);
			}
			else
			{
				m_process = Runtime.getRuntime().exec(commands, null, new File(m_workingFolder));
			}
			// m_run is set as soon as the process starts, so the getters accept calls even if
			// closing stdin below fails.
			m_run = true;
			if (m_closeStdin)
			{
				// Closing stdin gives the child end-of-input, so a child that reads stdin does not
				// wait for input; call setCloseStdin(false) before run to write to it through
				// getStdinStream.
				m_process.getOutputStream().close();
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e, "failed running command (" + m_cmdLine + ")");
		}
	}

	public String getStdout() throws PssInternalException
	{
		checkRun();

		String result;
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getInputStream());
			result = new EnhancedInputStream(cmdIn).loadToString();
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "error loading command stdout(" + m_cmdLine + ")");
		}
		return result;
	}

	public InputStream getStderrStream() throws PssInternalException
	{
		checkRun();
		return m_process.getErrorStream();
	}

	public InputStream getStdoutStream() throws PssInternalException
	{
		checkRun();
		return m_process.getInputStream();
	}

	private void checkRun() throws PssInternalException
	{
		if (m_run)
		{
			return;
		}
		InfraException e = new InfraException(null, "invalid usage, call to run() method missing");
		throw e;
	}

	public String getAllResult() throws PssInternalException
	{
		// Stderr is read on its own thread while stdout is read, so a child that fills the stderr
		// pipe is not left blocked.
		FutureTask<String> stderr = new FutureTask<String>(this::getStderr);
		new Thread(stderr).start();
		String stdout = getStdout();
		try
		{
			// stderr.get() blocks until the stderr thread finishes; the result is stdout, a
			// newline, then stderr, e.g. "ok" and "" give "ok\n".
			return stdout + "\n" + stderr.get();
		}
		catch (Exception e)
		{
			// A failure inside the stderr task arrives wrapped in ExecutionException, so its cause
			// is passed on instead.
			throw new InfraException(e instanceof ExecutionException ? e.getCause() : e, "error loading command stderr(" + m_cmdLine + ")");
		}
	}

	public String getStderr() throws PssInternalException
	{
		String result;
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getErrorStream());
			result = new EnhancedInputStream(cmdIn).loadToString();
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "error loading command stderr(" + m_cmdLine + ")");
		}
		return result;
	}

	public OutputStream getStdinStream()
	{
		return m_process.getOutputStream();
	}

	public void waitForCompletion() throws PssInternalException
	{
		try
		{
			// The exit code returned by waitFor is not kept.
			m_process.waitFor();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error waiting for process (" + m_cmdLine + ")");
		}
	}
}
