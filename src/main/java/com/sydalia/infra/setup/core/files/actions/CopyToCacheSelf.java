/*
 * Copies a file and its ".rsa" companion from a source folder into the local "distribution"
 * folder, then runs the inherited cache copy. All of this happens under one lock, and each copy is
 * retried before it fails.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.File;

public class CopyToCacheSelf extends CopyToCache
{
	/**
	 * Static, so copies by every instance of this class run one at a time, across threads.
	 */
	private static volatile Object	m_lock	= new Object();
	private	String					m_sourceFolder;
	private	String					m_fileName;
	
	//***** ctor ****************************************************************
	public CopyToCacheSelf(GuiApi guiApi, String sourceFolder, String fileName, String targetFolder) throws PssInternalException
	{
		super(guiApi, fileName, targetFolder);
		m_sourceFolder	= sourceFolder;
		m_fileName		= fileName;
	}
	
	//***** process *************************************************************
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		synchronized (m_lock)
		{
			// The plain file goes first, then ".rsa", then the inherited step; a failed copy
			// throws before the inherited step runs.
			copyToDistributionFolder("");
			copyToDistributionFolder(".rsa");
			super.doUnsafeProcess();
		}
	}
	
	//***** privates ************************************************************
	private void copyToDistributionFolder(String extension) throws PssInternalException
	{
		String sourcePath	= m_sourceFolder + File.separator + m_fileName + extension;
		String targetPath	= "distribution" + File.separator + m_fileName + extension;
		// This allows three attempts with no pause: failures leave 2, then 1, then 0, and at 0 the
		// InfraException is wrapped with error 17602 and thrown.
		int retry			= 3;
		while(true)
		{
			try
			{
				SetupLogger.getLogger().fine("start to copy file (" + sourcePath + "" + targetPath + ")");
				new LocalFilesUtility().copyFile(sourcePath, targetPath);
				SetupLogger.getLogger().fine("finish to copy file  (" + sourcePath + "" + targetPath + ")");
				return;
			}
			catch(InfraException exception)
			{
				retry--;
				if (retry != 0)
					continue;
				
				InfraException setupException	= new InfraException(
					exception,
					"failed copying file (" + m_fileName + ")from installation path (" + m_sourceFolder + ")");
				setupException.setErrorNumber(17602);
				setupException.setParameter("from", sourcePath);
				setupException.setParameter("", targetPath);
				setupException.setParameter("internal", exception.getMessage());
				throw(setupException);
			}
		}
	}
}
