/*
 * A pool task that sends the password update to one server through DriverEncryptDistribute when
 * the server has TYPE_FOCAL installed or passes ProxyEncryption.isUpdateRequired. For other
 * servers, a send failure is logged and the server is added to the owner's failed-server table
 * instead of ending the run.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptDistribute;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

public class ProxyEncryptionServerPasswords extends RunnableListItem
    {
    private DbServer m_dbServer;
    private ProxyEncryption m_proxyEncryption;

    public ProxyEncryptionServerPasswords(ProxyEncryption proxyEncryption, DbServer dbServer)
	{
	m_dbServer = dbServer;
	m_proxyEncryption = proxyEncryption;
	}

    @Override
    protected void doWork() throws PssInternalException
	{
	// Computed before the try so that the catch can decide whether to rethrow.
	boolean isI3fp = RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_dbServer, false);
	try
	    {
	    if (isI3fp || m_proxyEncryption.isUpdateRequired(m_dbServer))
		DriverEncryptDistribute.sendUpdateToServer(m_dbServer, true);
	    }
	catch (PssInternalException e)
	    {
	    // a failure on the i3fp server stops the update
	    if (isI3fp)
		throw e;

	    MainLogger.getLogger().config("1001901","Failed to update server", new String[] {m_dbServer.getName()} ,e);
	    m_proxyEncryption.getFailedServers().put(m_dbServer.getName(), "");
	    }
	}
    }
