/*
 * Looks in a configured folder for Java dump files, whose names start with "javacore" or
 * "hs_err_", that were modified within the configured number of past days. At most one message is
 * added, naming the folder and the modification date of the first recent dump in the order
 * listFilesByDate returns.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerJavaCoreFiles extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	private String m_folder;
	private long m_lastRelevantDays;

	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		m_folder = getSettings().getSetting("folder",true);
		m_lastRelevantDays = getSettings().getSettingLong("last-relevant-days-number" , false);
		
		doWork();
	}
	
	//---------------------------------------------------------------------------
	private void doWork() throws PssInternalException
	{
		// milliseconds in a day
		long relevantDate = System.currentTimeMillis() - 86400000L * m_lastRelevantDays;
		// Cutoff example: with 3 days, files modified within the last 259,200,000 ms qualify. The
		// break stops the scan after the first match, so one message is added at most.
		for (File childFile : new LocalFilesUtility().listFilesByDate(m_folder))
		{
			String name = childFile.getName();
			if (name.startsWith("javacore") || name.startsWith("hs_err_"))
			{
				if (childFile.lastModified() >= relevantDate)
				{
					addErrorMessage(childFile);
					break;
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	private void addErrorMessage(File file) throws PssInternalException
	{
		String date = new EnhancedTime(file.lastModified()).getTimeForTextMessage();
		
		UiMessage msg = new UiMessage(11771, "java dump files found");
		msg.setParameter("folder",new File(m_folder).getAbsolutePath());
		msg.setParameter("date",date);
		addMessage(msg);
	}
}
