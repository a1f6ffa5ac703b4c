package com.sydalia.shared.util.command;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.StreamCopyTask;

/**
 * Command whose stdout and stderr are copied into in-memory buffers by background threads.
 */
public class CommandDynamicBufferStdHandles extends Command
{
	private Thread					m_stdoutThread;
	private Thread					m_stderrThread;
	private DynamicBufferOutputStream	m_stdoutBuffer;
	private DynamicBufferOutputStream m_stderrBuffer;

	private boolean m_debug = false;

	public CommandDynamicBufferStdHandles(String command)
	{
		super(command);
	}

	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	public void run() throws PssInternalException
	{
		// The copy threads start right after the process starts. Both pipes are drained
		// concurrently, so the child does not stall on a full pipe.
		super.run();

		m_stderrBuffer = new DynamicBufferOutputStream();
		// Passes checkRun because super.run() has already set the run flag.
		StreamCopyTask copyTaskError = new StreamCopyTask(getStderrStream(), m_stderrBuffer);
		copyTaskError.setConsoleDebug(m_debug);
		m_stderrThread = new Thread(copyTaskError, "copy-stream");
		m_stderrThread.start();

		m_stdoutBuffer = new DynamicBufferOutputStream();
		StreamCopyTask copyTaskOut = new StreamCopyTask(getStdoutStream(), m_stdoutBuffer);
		copyTaskOut.setConsoleDebug(m_debug);
		m_stdoutThread = new Thread(copyTaskOut, "copy-stream");
		m_stdoutThread.start();
	}


	public String getStderr() throws PssInternalException
	{
		// The monitor of a Thread is notified when the thread ends. The loop still rechecks
		// isAlive every 5 seconds, so timeouts and spurious wakeups only cause another wait.
		// An interrupt restores the interrupt status and ends the wait with an error.
		while (m_stderrThread.isAlive())
		{
			try
			{
				synchronized (m_stderrThread)
				{
					m_stderrThread.wait(5000);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InfraException(e, "interrupted while waiting for command stderr");
			}
			catch (Exception e)
			{
			}
		}

		// The buffer holds the full output only after the copy thread has finished.
		return m_stderrBuffer.getResultString();
	}

	public String getStdout() throws PssInternalException
	{
		while (m_stdoutThread.isAlive())
		{
			try
			{
				synchronized (m_stdoutThread)
				{
					m_stdoutThread.wait(5000);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InfraException(e, "interrupted while waiting for command stdout");
			}
			catch (Exception e)
			{
			}
		}
		return m_stdoutBuffer.getResultString();
	}
}
