/*
 * Extracts a file on a server through a FilesHandler, then deletes the file and its ".rsa"
 * companion from the server's "distribution" folder. A static lock lets only one extraction run at
 * a time across all instances, whatever the target server. When the caller turns off locked-error
 * display, a failure recognized by isLockedError is tagged
 * GuiInteractiveWrapper.SKIP_HANDLE_ERRORS with "true" before it is rethrown.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapper;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

public class ExtractOnServer extends GuiInteractiveWrapperStandardLog
{
	private static volatile Object	m_lock	= new Object();
	private	String					m_fileName;
	private	String					m_serverFullName;
	private	int						m_port;
	private FileExtractEventType	m_eventType;
	private boolean	m_showLockedErrorsInGui	= true;
	
	//***** ctor ****************************************************************
	public ExtractOnServer(GuiApi guiApi, String fileName, String serverFullName, final int port, FileExtractEventType eventType, boolean showLockedErrorsInGui)
	{
		super(guiApi, SetupLogger.getLogger());
		m_fileName			= fileName;
		m_serverFullName	= serverFullName;
		m_port				= port;
		m_eventType			= eventType;
		m_showLockedErrorsInGui = showLockedErrorsInGui;
	}
		
	//***** process *************************************************************
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		// Holding the class-wide lock while extracting means a second extraction waits, even one
		// aimed at a different server.
		synchronized (m_lock)
		{
			extract();
		}
	}
	
	private void extract() throws PssInternalException
	{
		SetupLogger.getLogger().fine("starting extract of file (" + m_fileName + ") on server (" + m_serverFullName + ") event (" + m_eventType.toString() + ")");
		
		UiMessage activityMessage	= new UiMessage(17610);
		activityMessage.setParameter("server-name", m_serverFullName);
		activityMessage.setParameter("file-name", m_fileName);
		GuiApiProgress.updateProgressMessage(getGuiApi(), activityMessage);

		FilesHandler filesHandler	= new FilesHandler(m_serverFullName, m_port);
		try
		{
			filesHandler.extractFile(m_fileName, true, null, m_eventType);
		}
		catch(PssInternalException e)
		{
			// With display turned on, or for any other error, the exception is rethrown untouched.
			if (!m_showLockedErrorsInGui && isLockedError(e))
			{
				e.setInternalData(GuiInteractiveWrapper.SKIP_HANDLE_ERRORS, "true");
			}
			throw (e);			
		}
		SetupLogger.getLogger().fine("finished extract of file (" + m_fileName + ") on server (" + m_serverFullName + ")");
		
		// Deletion is reached only after a successful extract; a failed extract throws first and
		// leaves both files in place.
		filesHandler.deleteFile("distribution/" + m_fileName);
		filesHandler.deleteFile("distribution/" + m_fileName + ".rsa");
		SetupLogger.getLogger().fine("finished delete of file (" + m_fileName + ") on server (" + m_serverFullName + ")");
	}
	
	@Override
	protected void handleSkipIgnore(PssInternalException exception)
	{
		SetupLogger.trace("skipped extract of file(" + m_fileName + ") on server(" + m_serverFullName + ")");
	}
	
	/*
	 * a command failure (code 11701) whose message says that something old cannot be deleted
	 */
	public static boolean isLockedError(Throwable exception) throws PssInternalException
	{
		if (PssInternalException.getError(exception).getCode() != 11701)
			return false;
		String message	= PssInternalException.getMessageStackTrace(exception, true);
		// The phrase is matched case-sensitively anywhere in the text returned by
		// getMessageStackTrace. A code 11701 failure without it is not treated as locked.
		int pos	= message.indexOf("cannot delete old");
		if (pos == -1)
			return false;
		return true;
	}
}
