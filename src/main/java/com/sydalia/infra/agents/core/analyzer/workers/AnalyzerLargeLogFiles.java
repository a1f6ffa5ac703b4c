/*
 * Walks a configured folder and all its subfolders recursively, and adds one message, with its
 * path and the configured limit, for each entry whose length exceeds that limit in megabytes.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerLargeLogFiles extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	private String m_folder;
	private long m_maxSizeMega;

	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		m_folder = getSettings().getSetting("folder",true);
		m_maxSizeMega = getSettings().getSettingLong("max-size-mega" , false);
		
		doWork();
	}
	
	//---------------------------------------------------------------------------
	private void doWork() throws PssInternalException
	{
		File logsFolder = new File(m_folder);
		checkFileSize(logsFolder);
	}

	//---------------------------------------------------------------------------
	private void checkFileSize(File logsFolder) throws PssInternalException
	{
		File[] files = logsFolder.listFiles();
		// listFiles returns null when the path is not a readable directory, so a missing folder
		// produces no messages.
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				checkFileSize(file);
			}
			
			// The limit is in bytes: a setting of 10 gives 10 * 1024 * 1024 = 10,485,760.
			if (file.length() > m_maxSizeMega * 1024 * 1024)
			{
				addErrorMessage(file.getPath());
			}
		}
	}

	//---------------------------------------------------------------------------
	private void addErrorMessage(String file) throws PssInternalException
	{
		UiMessage msg = new UiMessage(11770, "large log file");
		msg.setParameter("file",file);
		msg.setParameter("size", m_maxSizeMega);
		addMessage(msg);
	}
}
