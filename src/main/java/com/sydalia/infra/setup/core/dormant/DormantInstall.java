/*
 * Installs a listener on a server from stored settings and then runs setup for each instance in
 * the override. install follows a fixed order. First it refuses if the alias already has a
 * listener, or if the recorded main version differs from the current main server version. Then it
 * runs a server setup process for the listener, reloads the server, lets the settings update
 * changed packages on it, and finally installs the instances. Action items from the listener setup
 * and from every instance setup are gathered into one list for the caller.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class DormantInstall
{
	private String 			m_userId;
	private DbProxy 		m_proxy;
	private String 			m_serverAlias;
	private String 			m_serverFullName;
	private int 			m_serverPort;
	private DormantOverride 	m_override;
	private DormantSettings 		m_settings;


	public DormantInstall(String serverAlias, String serverFullName, int serverPort, DormantOverride override, DormantSettings settings, int sendingProxyId, String userId) throws PssInternalException
	{
		m_serverAlias=serverAlias;
		m_serverFullName = serverFullName;
		m_serverPort=serverPort;
		m_override=override;
		m_settings=settings;
		// The sending proxy is resolved once here. Every later server lookup and the
		// detected-proxy-id setup parameter use this proxy.
		m_proxy = DbProxy.loadById(sendingProxyId,true);
		m_userId = userId;
	}

	public ActionItems install() throws PssInternalException
	{
		ActionItems actionItems = new ActionItems();
		// Both checks run before anything is installed, so a failed check leaves the server
		// unchanged.
		checkServerNotInstalled();
		checkMainVersion();
		installListener(actionItems);
		// The server record is read only after the listener setup has run. The earlier lookup in
		// checkServerNotInstalled may have returned null.
		DbServer server = DbServer.loadByProxyAndName(m_proxy,m_serverAlias, false, false);
		m_settings.handlePackagesVersions(server);
		ActionItems instancesActionItem = m_override.installInstances(server, m_userId);
		actionItems.add(instancesActionItem);
		return actionItems;
	}

	private void installListener(ActionItems actionItems) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-process","server");
		parameters.setParameter("setup-mode",FactorySetupMode.INSTALL);
		parameters.setParameter("detected-proxy-id",m_proxy.getId());
		parameters.setParameter("handle-server-machine-name",m_serverAlias);
		parameters.setParameter("listener-running",true);
		// Keys for each server are suffixed with the alias; for example, alias srv1 gives
		// server-machine-port-srv1.
		parameters.setParameter("server-machine-port-" + m_serverAlias,m_serverPort);
		parameters.setParameter("server-machine-physical-name-" + m_serverAlias,m_serverFullName);
		parameters.setParameter("server-machine-secured-protocol-" + m_serverAlias,true);
		parameters.setParameter("packages-clean",false);
		// The relay key is added only when the override supplied a value, so a null relay leaves
		// that parameter unset.
		if (m_override.getServerRelay()!=null)
			parameters.setParameter("server-machine-use-communication-relay-" + m_serverAlias,m_override.getServerRelay().booleanValue());
		SetupProcess process = SetupProcess.produceAndRun(parameters,null,m_userId,false);
		// The listener setup's action items go first in the collected list, ahead of the instance
		// items.
		actionItems.add(process.getActionItems());
	}

	private void checkMainVersion() throws PssInternalException
	{
		UpdateVersion mainVersion = new ServersVersions().getMainServerVersion();
		// This is an equality test, so any mismatch, older or newer, aborts. The error carries
		// both versions and the alias.
		if (mainVersion.equals(m_settings.getMainVersion()))
			return;

		InfraException e = new InfraException(null,"dormant template wrong version");
		e.setErrorNumber(17563);
		e.setParameter("name",m_serverAlias);
		e.setParameter("dormant-version",m_settings.getMainVersion().toString());
		e.setParameter("main-version",mainVersion.toString());
		throw e;
	}

	private void checkServerNotInstalled() throws PssInternalException
	{
		DbServer server = DbServer.loadByProxyAndName(m_proxy,m_serverAlias,true,false);
		if (server==null)
			return;

		// An existing server record without a listener does not block the install; only an
		// existing listener does.
		if (!RegisteredProductInfrastructure.containsListener(server,false))
			return;

		InfraException e = new InfraException(null,"server already exists");
		e.setErrorNumber(17562);
		e.setParameter("name",m_serverAlias);
		throw e;
	}
}
