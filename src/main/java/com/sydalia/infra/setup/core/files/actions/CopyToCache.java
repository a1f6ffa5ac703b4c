/*
 * Moves one file into a target folder as a GUI interactive step. It creates the folder, then
 * extracts the file with FilesHandler for the install event. Ignore is never offered, and skip is
 * offered only when the general-ignore setting is on. A failure whose trace names error 2 or 17 is
 * tolerated when the file already exists in the target folder.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

public class CopyToCache extends GuiInteractiveWrapperStandardLog
{
	private String	m_fileName;
	private String	m_toFolder;
	
	public CopyToCache(GuiApi guiApi, String fileName, String toFolder) throws PssInternalException
	{
		super(guiApi, SetupLogger.getLogger());
		setIncludeIgnore(false);
		setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		m_fileName	= fileName;
		m_toFolder	= toFolder;
	}
	
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		runSafeMove();
	}
	
	@Override
	protected void handleSkipIgnore(PssInternalException exception)
	{
		SetupLogger.trace("skipping cache copy of file (" + m_fileName + ")");
	}
	
	private void runSafeMove() throws PssInternalException
	{
		SetupLogger.getLogger().fine("starting safe move file (" + m_fileName + "" + m_toFolder + ")");
		// mkdirs returns false when the folder already exists, and its result is not checked.
		new File(m_toFolder).mkdirs();
		try
		{
			new FilesHandler().extractFile(m_fileName, false, m_toFolder, FileExtractEventType.INSTALL);
		}
		catch(PssInternalException e)
		{
			String stackTrace	= e.getMessageStackTrace();
			//only errors 2 and 17 may be caused by a concurrent move
			if (stackTrace.indexOf("error 2:") == -1 && stackTrace.indexOf("error 17:") == -1)
				throw(e);

			//check if the file has been copied by another setup instance
			String filePath	= m_toFolder + "/" + m_fileName;
			if (!new File(filePath).exists())
			{
				SetupLogger.trace("file " + filePath + " does not exists - error is provided");
				throw(e);
			}

			//copied by another setup instance
			SetupLogger.getLogger().fine("file might have been moved by another installation, ignoring error: " + filePath, e);
		}
		SetupLogger.getLogger().fine("finished safe move file (" + m_fileName + "" + m_toFolder + ")");
	}
}
