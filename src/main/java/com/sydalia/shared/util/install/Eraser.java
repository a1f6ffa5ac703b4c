package com.sydalia.shared.util.install;

import java.io.PrintStream;

/**
 * Masks what is typed at the console: until interrupted it keeps overwriting the last character
 * on the line with '*'.
 */
public class Eraser extends Thread
{
	private PrintStream m_out;

	public Eraser(PrintStream out)
	{
		m_out = out;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			m_out.print("\010*");
			m_out.flush();
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
