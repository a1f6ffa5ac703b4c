package com.sydalia.infra.swing;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Small helpers shared by the swing dialogs.
 */
public class UiUtilities
{
	/**
	 * Set when the user asked to quit from one of the dialogs.
	 */
	public static volatile boolean m_quit = false;

	/**
	 * Adds a button whose action command is its text.
	 */
	public static JButton addButton(ActionListener listener, JComponent parent, String text)
	{
		JButton button = new JButton(text);
		button.setActionCommand(text);
		button.addActionListener(listener);
		parent.add(button);
		return button;
	}

	/**
	 * Shows the panel in a new frame, centred on the screen. With exitOnClose closing the frame
	 * ends the program; otherwise the frame only hides and the panel handles the close.
	 */
	public static JFrame runDialog(JComponent panel, String title, boolean exitOnClose)
	{
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE);
		panel.setOpaque(true);
		frame.setContentPane(panel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}
}
