/*
 * Checks, as a GUI interactive step with the ignore option turned off, that a folder on a server
 * has at least a required number of bytes free. Free space comes either from an existing server
 * connection, already in megabytes, or from a files handler in kilobytes divided by 1024. The byte
 * requirement is divided by 1024 twice, so both sides are compared in whole megabytes. On a
 * shortfall it throws an InfraException numbered 17603 with server, free, required and folder
 * parameters.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

public class CheckFreeSpace extends GuiInteractiveWrapperStandardLog
{
	public static final int		RESOURCE	= 17603;
	private String				m_serverFullName;
	private int					m_port;
	private String				m_folder;
	/**
	 * Required size in bytes; doUnsafeProcess truncates it into m_requiredMega.
	 */
	private long				m_required;
	private long				m_requiredMega;
	private long				m_freeMega;
	private ServerConnection	m_connection;
	
	//***** ctor ****************************************************************
	private void init(GuiApi guiApi, String serverFullName, final int port, ServerConnection connection, String folder, long required)
	{
		m_serverFullName	= serverFullName;
		m_port				= port;
		m_folder			= folder;
		m_required			= required;
		m_connection		= connection;
		setIncludeIgnore(false);
	}
	
	public CheckFreeSpace(GuiApi guiApi, String serverFullName, final int port, String folder, long required)
	{
		super(guiApi, SetupLogger.getLogger());
		init(guiApi, serverFullName, port, null, folder, required);
	}
	
	public CheckFreeSpace(GuiApi guiApi, String serverFullName, final int port, ServerConnection connection, String folder, long required) throws PssInternalException
	{
		super(guiApi, SetupLogger.getLogger());
		init(guiApi, serverFullName, port, connection, folder, required);
	}

	/**
	 * Checks the process's current working directory on the server whose address and port come
	 * from SiteConfigParms, with no connection.
	 */
	public CheckFreeSpace(GuiApi guiApi, long required) throws PssInternalException
	{
		super(guiApi, SetupLogger.getLogger());
		File currentFolder	= new File(".");
		String folder		= currentFolder.getAbsolutePath();
		SiteConfigParms parms	= new SiteConfigParms();
		init(guiApi, parms.getI3FPServerAddress(), parms.getI3FPServerPort(), null, folder, required);
	}
	
	//***** process *************************************************************
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		// kb -> m
		if (m_connection != null)
			m_freeMega = m_connection.getFreeSpaceMb(m_folder);
		else
		{
			FilesHandler filesHandler	= new FilesHandler(m_serverFullName, m_port);
			m_freeMega	= filesHandler.freeSpaceKilobytes(m_folder);
			m_freeMega	/= 1024;
		}
		
		// Integer division truncates. For example, 5,767,168 bytes (5.5 MB) becomes 5, and
		// anything under 1,048,576 bytes becomes 0, which any free space satisfies.
		m_requiredMega	= m_required;
		m_requiredMega	/= 1024;
		m_requiredMega	/= 1024;

		SetupLogger.getLogger().fine("checking free space on server (" + m_serverFullName + ") folder (" + m_folder + ") free (" + m_freeMega + "M) required (" + m_requiredMega + "");
		// Equal values pass, so 5 MB free meets a 5 MB requirement.
		if (m_freeMega >= m_requiredMega)
			return;
		
		InfraException setupException	= new InfraException(null, "required free space is " + m_requiredMega + " mega. free space is " + m_freeMega + " mega");
		setupException.setErrorNumber(RESOURCE);
		setupException.setParameter("server", m_serverFullName);
		setupException.setParameter("free", Long.toString(m_freeMega));
		setupException.setParameter("required", Long.toString(m_requiredMega));

		// find the correct folder if this is the internal site-infra folder
		String fullPathFolder = m_folder;
		// This matches only a folder given literally as "."; the third constructor stores an
		// absolute path. When a DB server record is found for the server and port, the error
		// reports its installation folder instead of ".".
		if (m_folder.equals("."))
		{
			DbServer dbServer = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false, false);
			if (dbServer != null)
			{
				String folder = dbServer.getInstallationFolder();
				fullPathFolder = folder;
			}
		}
		setupException.setParameter("folder", fullPathFolder);
		
		setupException.setLogData(
			"",
			new Object[] { m_serverFullName, Long.toString(m_requiredMega), Long.toString(m_freeMega)}
		);
		throw setupException;
	}
	
	@Override
	protected void handleSkipIgnore(PssInternalException exception)
	{
		// Logs the megabyte values computed before the exception was thrown.
		SetupLogger.trace("free space requirement ignored. server(" + m_serverFullName + ") free(" + m_freeMega + ") required(" + m_requiredMega + ").");
	}
}
