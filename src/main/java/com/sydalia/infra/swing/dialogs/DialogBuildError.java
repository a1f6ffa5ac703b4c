/*
 * Shows a build error above the contents of a log file and blocks the calling thread until the
 * user picks Ignore or Quit or closes the window. showError fills the text area, opens the frame
 * on a new thread through run, then waits on the panel's monitor. close, reached from the buttons
 * or the window listener, hides the frame, clears m_frame and wakes the waiter. Quit and closing
 * the window both set UiUtilities.m_quit, while Ignore leaves it untouched.
 */
package com.sydalia.infra.swing.dialogs;

import com.sydalia.infra.swing.UiUtilities;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogBuildError extends JPanel implements ActionListener, Runnable, WindowListener
{
	private static final String	BUTTON_IGNORE	= "Ignore";
	private static final String	BUTTON_QUIT		= "Quit";
	private JTextArea						m_log;
	/**
	 * Set by run and cleared by close; showError keeps waiting while it is non-null.
	 */
	private JFrame							m_frame;

	public DialogBuildError(String logFile) throws PssInternalRuntimeException
	{
		super(new GridBagLayout());
		addComponents(logFile);
	}

	private void addComponents(String logFile)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel root = new JPanel(new GridBagLayout());
		super.add(root);

		JPanel upper = new JPanel(new GridBagLayout());
		constraints.gridy = 0;
		root.add(upper, constraints);

		JPanel lower = new JPanel(new FlowLayout());
		constraints.gridy = 1;
		root.add(lower, constraints);
		UiUtilities.addButton(this, lower, BUTTON_IGNORE);
		UiUtilities.addButton(this, lower, BUTTON_QUIT);

		// The constraints object is shared, so gridy is reset to put the label in the first row of
		// the upper panel and the log below it.
		constraints.gridy = 0;
		upper.add(new JLabel("Logs: " + logFile), constraints);

		constraints.gridy = 1;
		m_log = new JTextArea(getLogData(logFile), 30, 80);
		JScrollPane scrollPane = new JScrollPane(m_log);
		upper.add(scrollPane, constraints);
	}

	private String getLogData(String logFile)
	{
		try
		{
			return new EnhancedFile(logFile).getAllData();
		}
		catch (Exception e)
		{
			// If the file cannot be read, the text area shows the exception's message and stack
			// trace instead.
			return PssInternalException.getMessageStackTrace(e, true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals(BUTTON_IGNORE))
		{
			close();
		}
		else if (e.getActionCommand().equals(BUTTON_QUIT))
		{
			UiUtilities.m_quit = true;
			close();
		}
	}

	private void close()
	{
		if (m_frame != null)
		{
			m_frame.setVisible(false);
			m_frame = null;
		}

		synchronized (this)
		{
			notifyAll();
		}
	}

	@Override
	public void run()
	{
		m_frame = UiUtilities.runDialog(this, "Error in build", false);
		m_frame.addWindowListener(this);
	}

	public static void showError(String error, String logName)
	{
		DialogBuildError dialog = new DialogBuildError(logName);
		// The error goes at offset 0, ahead of the log text, with a blank line between.
		dialog.m_log.insert(error + "\n\n", 0);

		Thread thread = new Thread(dialog);
		thread.start();

		do
		{
			synchronized (dialog)
			{
				try
				{
					// Waits in one-second slices, so the m_frame check is repeated even when no
					// notify arrives.
					dialog.wait(1000);
				}
				catch (Exception e)
				{
					// ignore interruption
				}
			}

		} while (dialog.m_frame != null);
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
		// ignore
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		// ignore

	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		// Closing the window counts the same as Quit.
		UiUtilities.m_quit = true;
		close();
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
		// ignore

	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
		// ignore

	}

	@Override
	public void windowIconified(WindowEvent e)
	{
		// ignore

	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		// ignore

	}
}
