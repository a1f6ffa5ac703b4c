/*
 * Transfers a local file to a server as a GUI interactive step. It first shows progress message
 * 17609 with the server and file names, then sends the file with transferFileAlways through a
 * FilesHandler bound to the server and port. Ignore is never offered, and skip is offered only
 * when the general-ignore setting is on.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

public class CopyToServer extends GuiInteractiveWrapperStandardLog
{
	private String	m_filePath;
	private String	m_serverFullName;
	private int		m_port;
	
	public CopyToServer(GuiApi guiApi, String filePath, String serverFullName, final int port) throws PssInternalException
	{
		super(guiApi, SetupLogger.getLogger());
		setIncludeIgnore(false);
		setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		m_filePath = filePath;
		m_serverFullName = serverFullName;
		m_port = port;
	}
	
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		EnhancedFile file		= new EnhancedFile(m_filePath);
		// Only this folder-less name is used as the target on the server and in the progress
		// message.
		String targetFileName	= file.getFileWithoutFolder();
		try
		{
			SetupLogger.getLogger().fine("starting transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");
			
			//Copy file to server. 
			UiMessage activityMessage	= new UiMessage(17609);
			activityMessage.setParameter("server-name", m_serverFullName);
			activityMessage.setParameter("file-name", targetFileName);
			GuiApiProgress.updateProgressMessage(getGuiApi(), activityMessage);
			
			FilesHandler filesHandler	= new FilesHandler(m_serverFullName, m_port);
			filesHandler.transferFileAlways(m_filePath, targetFileName);
			SetupLogger.getLogger().fine("finished transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");
		}
		catch(Exception e)
		{
			InfraException setupException	= new InfraException(e, "copy of file(" + m_filePath + ") to server(" + m_serverFullName + ") failed");
			setupException.setErrorNumber(17605);
			setupException.setParameter("server", m_serverFullName);
			setupException.setParameter("file", m_filePath);
			setupException.setLogData(
				"",
				new Object[] { m_filePath, m_serverFullName }
			);
			throw(setupException);
		}
	}
	
	@Override
	protected void handleSkipIgnore(PssInternalException exception)
	{
		SetupLogger.trace("skipped copy of file(" + m_filePath + ") to server(" + m_serverFullName + ")");
	}
}
