/*
 * Extracts one named file into a target folder through FilesHandler as an interactive setup step:
 * the constructor fixes whether ignore is offered, doUnsafeProcess does the extraction, and
 * handleSkipIgnore only traces the file name.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

public class MoveToDistributionSource extends GuiInteractiveWrapperStandardLog
{
	private String m_fileName;
	private String m_toFolder;
	
	public MoveToDistributionSource(GuiApi gui, String fileName, String toFolder) throws PssInternalException 
	{
		super(gui, SetupLogger.getLogger());
		
		// Ignore is offered only when the registry general-ignore setting is on.
		setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		
		// Both values are stored without checks, so a null name or folder reaches FilesHandler as
		// given.
		m_fileName = fileName;
		m_toFolder = toFolder;
	}

	protected void doUnsafeProcess() throws PssInternalException 
	{
		FilesHandler handler = new FilesHandler();
		// Any PssInternalException from the extraction is not caught here and leaves
		// doUnsafeProcess.
		handler.extractFile(m_fileName, false, m_toFolder, FileExtractEventType.INSTALL);
	}
	
	/**
	 * Only logs, so on this path nothing is extracted to m_toFolder.
	 */
	protected void handleSkipIgnore(PssInternalException ex) 
	{
		SetupLogger.trace("skipped move of file(" + m_fileName + ")");
	}
}
