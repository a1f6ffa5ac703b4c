/*
 * Runs one command line through the system shell, using cmd.exe /c on Windows and /bin/ksh -c
 * elsewhere, and exposes the process's output, error and input streams. run() must be called
 * first; getStdout, getStdoutStream and getStderrStream check for it. By default stdin is closed
 * right after start, so the command sees end of input at once. getAllResult drains stdout and
 * stderr at the same time, so neither pipe can fill and stall the process.
 */
package com.sydalia.infra.upgrade.v950ToV951;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UpgradeCommand
{
	private String m_windowsFolder;
	private String m_cmdLine;
	private String m_workingFolder;
	private Process m_process;
	private boolean m_closeStdin;
	private boolean m_run;

	public UpgradeCommand(String cmdLine)
	{
		m_windowsFolder = null;
		m_workingFolder = null;
		m_closeStdin = true;
		m_run = false;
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

	public void run() throws Exception
	{
		String commands[] = new String[3];
		String osName = System.getProperty("os.name");
		if(osName.startsWith("Win"))
		{
			// A folder set with setWindowsFolder takes precedence; otherwise the windir
			// environment variable supplies it.
			if(m_windowsFolder != null)
			{
				commands[0] = m_windowsFolder + "\\system32\\cmd.exe";
			}
			else
			{
				try
				{
					commands[0] = System.getenv("windir") + "\\system32\\cmd.exe";
				}
				catch(Exception e)
				{
					throw new Exception("failed running command (" + m_cmdLine + ")", e);
				}
			}
			commands[1] = "/c";
		}
		else
		{
			commands[0] = "/bin/ksh";
			commands[1] = "-c";
		}
		commands[2] = m_cmdLine;
		try
		{
			if(m_workingFolder == null)
			{
				// A null environment makes the child inherit this process's environment, and
				// without a working folder it also inherits the current directory.
				m_process = Runtime.getRuntime().exec(commands, null);
			}
			else
			{
				m_process = Runtime.getRuntime().exec(commands, null, new File(m_workingFolder));
			}
			m_run = true;
			if(m_closeStdin)
			{
				m_process.getOutputStream().close();
			}
		}
		catch(IOException e)
		{
			throw new Exception("failed running command (" + m_cmdLine + ")", e);
		}
	}

	public String getStdout() throws Exception
	{
		checkRun();
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getInputStream());
			return loadToString(cmdIn);
		}
		catch(Exception e)
		{
			throw new Exception("error loading command stdout(" + m_cmdLine + ")", e);
		}
	}

	public InputStream getStderrStream() throws Exception
	{
		checkRun();
		return m_process.getErrorStream();
	}

	public InputStream getStdoutStream() throws Exception
	{
		checkRun();
		return m_process.getInputStream();
	}

	private void checkRun() throws Exception
	{
		if(m_run)
		{
			return;
		}
		throw new Exception("invalid usage, call to run() method missing");
	}

	/**
	 * Reads all of stdout while stderr is read on its own thread, joined with a newline.
	 */
	public String getAllResult() throws Exception
	{
		// getStderr runs on a new thread while stdout is read on this one, and the stderr result
		// is awaited only after stdout ends.
		FutureTask<String> stderr = new FutureTask<String>(this::getStderr);
		new Thread(stderr).start();
		String stdout = getStdout();
		try
		{
			return stdout + "\n" + stderr.get();
		}
		catch (ExecutionException e)
		{
			// The exception thrown inside getStderr is rethrown without its ExecutionException
			// wrapper.
			throw (Exception) e.getCause();
		}
	}

	public String getStderr() throws Exception
	{
		try
		{
			InputStream cmdIn = new BufferedInputStream(m_process.getErrorStream());
			return loadToString(cmdIn);
		}
		catch(Exception e)
		{
			throw new Exception("error loading command stderr(" + m_cmdLine + ")", e);
		}
	}

	public String loadToString(InputStream in) throws Exception
	{
		try
		{
			// The stream is read through UpgradeStringStream with close-on-end enabled, and an
			// IOException is wrapped.
			UpgradeStringStream uss = new UpgradeStringStream(in);
			uss.setCloseInputOnEnd(true);
			return uss.loadAllToString();
		}
		catch(IOException e)
		{
			throw new Exception("error loading from stream", e);
		}
	}

	public OutputStream getStdinStream()
	{
		return m_process.getOutputStream();
	}

	public void waitForCompletion() throws Exception
	{
		try
		{
			// This blocks until the process exits; the exit code is not returned, and an
			// interruption is wrapped with the command line in the message.
			m_process.waitFor();
		}
		catch(Exception e)
		{
			throw new Exception("error waiting for process (" + m_cmdLine + ")", e);
		}
	}
}
