/*
 * A pool task that brings one server's communication encryption in line with the other servers. It
 * runs only when the server has TYPE_FOCAL installed or passes ProxyEncryption.isUpdateRequired;
 * because of the short-circuit, TYPE_FOCAL servers skip that reachability check. A non-null folder
 * from checkEncryption means the default encryption was refused and the user's folder was needed.
 * That triggers key distribution, a listener cache update and a verification pass, and a server
 * that still fails after an agent restart is added to the owner's failed-server table.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.security.core.ServerCryptDistributer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

public class ProxyEncryptionServerCommunication extends RunnableListItem
    {
    private DbServer m_dbServer;
    private ProxyEncryption m_proxyEncryption;
    private String m_encryptionFolderSuppliedByUser;

    public ProxyEncryptionServerCommunication(ProxyEncryption proxyEncryption, DbServer dbServer, String encryptionFolderSuppliedByUser) throws PssInternalException
	{
	m_dbServer = dbServer;
	m_proxyEncryption = proxyEncryption;
	m_encryptionFolderSuppliedByUser = encryptionFolderSuppliedByUser;
	}

    @Override
    protected void doWork() throws PssInternalException
	{
	if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_dbServer, false)
		|| m_proxyEncryption.isUpdateRequired(m_dbServer))
	    {
	    updateCommunicationEncryption();
	    }
	}

    private void updateCommunicationEncryption() throws PssInternalException
	{
	// Null means the server already accepts the default encryption, so nothing is distributed.
	String usedFolder = checkEncryption();
	if(usedFolder == null)
	    return;

	ServerCryptDistributer distributer = new ServerCryptDistributer(m_dbServer.getFullName(), m_dbServer.getPort(), false, usedFolder);
	distributer.distribute();

	CacheUpdate.updateListener(m_dbServer.getFullName(), m_dbServer.getPort(), usedFolder);

	verifyEncryptionUpdate();
	}

    private void verifyEncryptionUpdate() throws PssInternalException
	{
	// A null result here means the distributed keys now let the default encryption log in, so the
	// server counts as updated.
	String usedFolder = checkEncryption();
	if(usedFolder == null)
	    return;

	try
	    {
	    BasicAgent agent = new BasicAgent(m_dbServer.getFullName(), m_dbServer.getPort());
	    // The restart is the second chance. If the check still needs the user folder afterwards,
	    // or the restart throws, control falls through to recording the server as failed.
	    agent.restart(m_encryptionFolderSuppliedByUser);

	    usedFolder = checkEncryption();
	    if(usedFolder == null)
		return;
	    }
	catch (PssInternalException e)
	    {
	    MainLogger.getLogger().config("1000101", e);
	    }

	m_proxyEncryption.getFailedServers().put(m_dbServer.getName(), "");
	}

    private String checkEncryption() throws PssInternalException
	{
	// Exceptions from verifyServerUp or getUsedEncryption are not caught here and leave doWork.
	// This covers a listener that is down and a server that also rejects the user folder.
	ServerEncryptionCheck checker = new ServerEncryptionCheck(null, m_dbServer.getFullName(), m_dbServer.getPort(), m_encryptionFolderSuppliedByUser, false);
	checker.verifyServerUp();
	return checker.getUsedEncryption();
	}
    }
