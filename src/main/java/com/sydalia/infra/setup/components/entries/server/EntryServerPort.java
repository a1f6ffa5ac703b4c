/*
 * Works out the database server port for a setup process as a high-priority entry that detects one
 * field. The constructor passes the prefix and exists-parameter to a ServerEntryUtil, which names
 * the port parameter, decides whether the entry is mandatory and adjusts its scope. handleDefaults
 * asks getPort for a port and records it as the default. getPort tries stored defaults first, then
 * a known server's port, then the main server's port, optionally probing upward for a free one.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerPort extends CollectionEntryDetectOneField
{
	private String m_prefix;
	private ServerEntryUtil m_util;

	public EntryServerPort(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, existsParameter);
		m_util.handleScope(this);
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		return m_util.isMandatory(this);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.HIGH;
	}

	@Override
	protected boolean runIfScopeExists() throws PssInternalException
	{
		return true;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return m_util.getRequiredField(this, "server-machine-port-");
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		int port = getPort();
		String portParameter = m_util.getParameterName(this, "server-machine-port-");
		getDefaults().setDefaultValue(portParameter, port);
		// Only fills the parameter when it is absent, so a value already supplied is kept.
		if (getParameters().getParameter(portParameter, false) == null)
			getParameters().setParameter(portParameter, port);
	}

	private int getPort() throws PssInternalException
	{
		Integer port = getDefaults().getParameterValueAsInteger(m_util.getParameterName(this, "server-machine-port-"));
		// The plain default is the port carried over from a changed server name
		// (ServerEntryUtil.setDefaultForChangedServerName).
		if (port == null)
			port = getDefaults().getParameterValueAsInteger("server-machine-port-");
		if (port != null)
			return port;

		String alias = m_util.getServerName(this);

		// When the product is already installed on this server, the port of the server record
		// loaded under this alias is reused and no probing happens.
		if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
		{
			DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), alias, false, true);
			return server.getPort();
		}
		// The main installation's server port is the starting point for a new server.
		port = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getPort();

		if (!SetupRegistrySettings.getInstance().getSettingBoolean("detect-free-port"))
			return port;

		long timeout = SetupRegistrySettings.getInstance().getSettingLong("detect-free-port-timeout");
		long start = System.currentTimeMillis();
		// Try successive ports until a free one is found or the timeout elapses
		for (;;)
		{
			ServerCheck check = new ServerCheck(m_util.getServerFullName(this), port);
			if (check.isOkForInstallation(true))
			{
				getParameters().setParameter("server-machine-port-" + alias, port.intValue());
				break;
			}
			// On timeout the last checked port is returned without being written to the
			// parameters.
			if (System.currentTimeMillis() - start > timeout)
				break;
			// Each failed check moves up by one: starting at 1500 with 1500 and 1501 taken, 1502
			// is stored and returned.
			port = port + 1;
		}

		return port;
	}
}
