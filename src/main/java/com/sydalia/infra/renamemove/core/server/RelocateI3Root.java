/*
 * Moves a server's installation folder to a new path. invoke first writes the new folder to the
 * server's database record and then runs the base server operation, while the overridden hooks
 * supply install mode, a RELOCATE server-operation parameter and a RELOCATE-SERVER informer event.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;

public class RelocateI3Root extends ServerOperation
{
	private String m_newPath;
	/**
	 * Kept so invoke can load the server record by this name.
	 */
	private String m_serverName;
	
	/**
	 * newPath becomes the server's installation folder when invoke runs.
	 */
	public RelocateI3Root(String proxyAlias, String serverName, String newPath, String userId)
	{
		super(proxyAlias, serverName, userId);
		m_serverName = serverName;
		m_newPath = newPath;
	}
	
	/**
	 * Relocation adds no informer parameters.
	 */
	protected void updateInformerParameters(InformerParameters parameters) throws PssInternalException
	{
	}

	protected String getInformerEvent()
	{
		return "RELOCATE-SERVER";
	}

	protected void updateProcessParameters(SetupProcess process) throws PssInternalException
	{
		super.updateProcessParameters(process);
		// Set after the base parameters are filled in, and marks the setup process as a
		// relocation.
		process.getParameters().setParameter("server-operation", ServerOperationMode.RELOCATE);
	}

	/**
	 * Relocation runs setup in install mode.
	 */
	protected SetupMode getSetupMode() throws PssInternalException
	{
		return FactorySetupMode.INSTALL;
	}

	public void invoke() throws PssInternalException
	{
		SetupLogger.trace("relocate i3 root for server " + m_serverName + " to (" + m_newPath + ")");
		// The new folder is saved to the database before the base operation runs.
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_serverName, false, true);
		dbServer.setInstallationFolder(m_newPath);
		// If super.invoke then throws, the new folder stays saved, because this update has already
		// run.
		dbServer.update();
		super.invoke();
	}
}
