/*
 * Registers a remote server entity by name on the setup process proxy during install, and removes
 * it during delete or uninstall. The name comes either from the remote app-tier process or from
 * the caller. Each step builds a fresh EntityRemoteServer from the proxy and the stored name
 * instead of keeping one object. Delete passes true and uninstall passes false to
 * removeIfRequired, and only install and delete report progress.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceRemoteServer extends InstallerProcessOnce
{
	private static final int TIME_FOR_COMMIT_REMOTE_SERVER = 1;
	/**
	 * Set once by a constructor and shared by the install, delete and uninstall steps.
	 */
	private String m_serverName;
	
	public InstallerInstanceRemoteServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// get name of the server from the remote app-tier process
		SetupProcessAppTierRemote setupProcessAppTierRemote = (SetupProcessAppTierRemote)getSetupProcess();
		// The cast requires a SetupProcessAppTierRemote; any other process type throws
		// ClassCastException here.
		m_serverName = setupProcessAppTierRemote.getInstanceServerName();
	}
	
	public InstallerInstanceRemoteServer(SetupProcess setupProcess, String serverName) throws PssInternalException
	{
		super(setupProcess);
		// set name of the server manually
		m_serverName = serverName;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The third argument is null in every step, so only the proxy and server name identify the
		// entity.
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		remoteServer.addNew();
		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT_REMOTE_SERVER, "addon commit done");
	}
	
	@Override
	protected void doDelete() throws PssInternalException
	{
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		remoteServer.removeIfRequired(true);
		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT_REMOTE_SERVER, "addon commit done");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		EntityRemoteServer remoteServer = new EntityRemoteServer(getSetupProcess().getProxy(), m_serverName, null);
		// This is the same removal as in doDelete but with false, and no progress report follows
		// it.
		remoteServer.removeIfRequired(false);
	}
	
	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_SERVER_REMOTE;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT_REMOTE_SERVER;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT_REMOTE_SERVER;
	}
}
