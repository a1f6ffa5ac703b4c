/*
 * Scans the sts failures and backup directories under ./infra recursively and raises one message
 * for each of the two directories that holds any file. Each message names the folders that contain
 * those files. Paths collect in the two instance sets, which are never cleared, so a second run on
 * the same instance reports earlier paths too.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.util.HashSet;

public class AnalyzerStsFiles extends AbstractRemoteIvpAnalyzer
{
	private HashSet <String> failureFolders = new HashSet <String> ();
	private HashSet <String> backupFolders = new HashSet <String> ();
	
	private static final int STS_FAILURE_FILES_RESOURCE = 11764;
	private static final int STS_BACKUP_FILES_RESOURCE = 11765;
	
	@Override
	public void analyzeOnLocalMachine()  throws PssInternalException 
	{
		checkContent (new File ("./infra/sts" + File.separator + "failures"), failureFolders);
		if (failureFolders.size() > 0)
		{
			reportFailuresError(); 
		}
		checkContent (new File ("./infra/sts" + File.separator + "backup"), backupFolders);
		if (backupFolders.size() > 0)
		{
			reportBackupError();
		}
	}

	/**
	 * Descends into directories and records the parent path of each existing non-directory entry.
	 * For example, ./infra/sts/failures/a/x and ./infra/sts/failures/a/y yield the single entry
	 * ./infra/sts/failures/a, and a missing root adds nothing.
	 */
	private void checkContent(File file, HashSet <String> foldersToReport)
	{
		if (file.isDirectory())
		{
			for (File internalFile : file.listFiles ())
			{
				checkContent(internalFile, foldersToReport);
			}

			return;
		}
		if (file.exists ()) foldersToReport.add (file.getParentFile().getPath());
	}
	
	private void reportFailuresError() throws PssInternalException
	{
		UiMessage message = new UiMessage(STS_FAILURE_FILES_RESOURCE);
		message.setParameter("folders", failureFolders.toString());
		
		addMessage(message);
	}
	
	private void reportBackupError() throws PssInternalException
	{
		UiMessage message = new UiMessage(STS_BACKUP_FILES_RESOURCE);
		message.setParameter("folders", backupFolders.toString());
		
		addMessage(message);
	}
}
