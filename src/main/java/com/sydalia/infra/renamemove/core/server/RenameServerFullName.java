/*
 * Changes a server's stored full name and rewrites the focal point files on all servers under its
 * proxy through RenameServer.updateServers. It then syncs the proxy and sends a
 * RENAME-SERVER-FULL-NAME informer event that names the server.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

/**
 * rename server FULL name.
 */
public class RenameServerFullName
{
	private DbServer m_server;
	private String m_serverFullName;

	/**
	 * @param dbServer server to be modified
	 * @param fullName new full name value
	 */
	public RenameServerFullName(DbServer dbServer,
		String fullName)
	{
		m_server = dbServer;
		m_serverFullName = fullName;
	}

	/**
	 * perform renaming server operation.
	 * @throws PssInternalException ex.
	 */
	public void invoke()
		throws PssInternalException
	{
		m_server.setFullName(m_serverFullName);
		// Saved first, because updateServers reloads the server by name from the database.
		m_server.update();
		RenameServer.updateServers(m_server.getName(), m_server.getProxy());
		syncAndinform();
	}

	/**
	 * sync to proxy and informer.
	 * @throws PssInternalException ex.
	 */
	protected void syncAndinform() throws PssInternalException
	{
		SyncProxy.syncToProxy(m_server.getProxy().getId(), true, false, false, false, true);

		InformerParameters parameters = new InformerParameters(
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),
				null,
				m_server.getProxy().getId(),
				"RENAME-SERVER-FULL-NAME");
		// The informer request is marked synchronized with errors suppressed, and it reports the
		// server's short name, not the new full name.
		parameters.setSynchronized(true);
		parameters.setSuppressError(true);
		parameters.addFreeParameter("updated-server", m_server.getName());
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}
}
