/*
 * Checks, on the local machine, the PID files listed under the pid-files setting for this OS
 * family and reports on them. analyzeOnLocalMachine picks the windows or unix child, then calls
 * checkFile for each listed path. checkFile gathers messages into a local list and clears the
 * shared m_allProcessDown flag when a recorded PID is a running process. The gathered messages
 * reach addMessage only when that flag ends false, that is, when at least one listed process is
 * running.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.OsProcessByAd;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

public class AnalyzerProcessUp extends AbstractRemoteIvpAnalyzer
{
	/**
	 * Reset to true before each scan; checkFile sets it false once a PID read from a file matches
	 * a running process.
	 */
	private boolean m_allProcessDown;

	@Override
	public void analyzeOnLocalMachine () throws PssInternalException
	{
		Element pidFiles = getSettings ().getSettingElement ("pid-files", true);
		
		String flavorPath = "unix";
		if (new LocalOsDetails ().isWindowsMachine ())
		{
			flavorPath = "windows";
		}

		Element flavorFiles = pidFiles.getChild (flavorPath);
		// No entry for this OS family means there is nothing to check, so no message is produced.
		if (flavorFiles == null)
		{
			return;
		}
		
		UiMessages messages = new UiMessages ();

		m_allProcessDown = true;
		for (Element pidFile : XmlUtility.getChildren (flavorFiles))
		{
			checkFile (messages, pidFile.getText ());
		}
		
		if (!m_allProcessDown)
		{
			for (UiMessage message : messages.getMessages ())
			{
				addMessage (message);
			}

			return;
		}
	}

	private void checkFile (UiMessages messages, String pidFile) throws PssInternalException
	{
		if (!new File (pidFile).exists ())
		{
			UiMessage message = new UiMessage (11197, "process down");
			message.setParameter ("file", pidFile);

			messages.add (message);
			return;
		}

		// The trimmed file content must be a decimal PID, otherwise new Long throws
		// NumberFormatException.
		String pid = new EnhancedFile (pidFile).getAllData ().trim ();
		OsProcessesByAd processes = new OsProcessesByAd ();
		OsProcessByAd process = processes.getProcesses ().get (new Long (pid));
		if (process != null)
		{
			m_allProcessDown = false;
			return;
		}

		UiMessage message = new UiMessage (11196, "process down");
		message.setParameter ("file", pidFile);
		message.setParameter ("pid", pid);
		messages.add (message);
	}
}
