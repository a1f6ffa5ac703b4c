/*
 * Pushes encryption changes to every server loaded for one proxy, either the communication
 * encryption or the password settings. Each run queues one worker per server on a
 * RunnableListRunAndCheck and runs them together. The workers call back into isUpdateRequired and
 * write into the shared failed-server table, so the table fills while the pool runs and is read by
 * addFailedServersActionItem only after the run. Before any worker starts,
 * updatePasswordEncryption copies the proxy's password settings file to a local time-stamped
 * backup.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Hashtable;

public class ProxyEncryption
    {
    /**
     * Registry path handed to each RunnableListRunAndCheck, so both update runs take their thread
     * pool settings from the same key.
     */
    public static final String REGISTRY_POOL = "/registry/products/infrastructure/main/settings/sync-encryption-threads-pool";

    private DbProxy m_proxy;
    private String m_encryptionFolderSuppliedByUser;
    /**
     * Names of servers that could not be updated. Every value put here is an empty string, so the
     * table serves as a set shared by the worker threads. Nothing here clears it, so a second run
     * on the same instance still skips and reports servers that failed in the first.
     */
    private Hashtable<String, String> m_failedServers = new Hashtable<String, String>();

    public ProxyEncryption(DbProxy proxy, String encryptionFolderSuppliedByUser)
	{
	m_proxy = proxy;
	m_encryptionFolderSuppliedByUser = encryptionFolderSuppliedByUser;
	}

    public void updateCommunicatonEncryption(ActionItems actionItems) throws PssInternalException
	{
	RunnableListRunAndCheck runner = new RunnableListRunAndCheck(REGISTRY_POOL);

	for (DbServer server : DbServers.loadByProxy(m_proxy, true, false))
	    {
	    ProxyEncryptionServerCommunication update = new ProxyEncryptionServerCommunication(this, server, m_encryptionFolderSuppliedByUser);
	    runner.addItem(update);
	    }

	// The action item is built only after this returns, because the workers add to m_failedServers
	// while they run.
	runner.runAndCheck(true);

	addFailedServersActionItem(actionItems);
	}

    private void addFailedServersActionItem(ActionItems actionItems) throws PssInternalException
	{
	if (m_failedServers.size() == 0)
	    return;

	// The message names the installed main server and lists the failed server names taken from the
	// table's keys.
	UiMessage actionMessage = new UiMessage(11719, "manually update servers");
	actionMessage.setParameter("main", RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getName());
	actionMessage.setParameter("servers", new EnhancedSet(m_failedServers.keySet()).toNiceString());

	ActionItem actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.INSTALL, null, actionMessage, null);
	actionItem.add();

	actionItems.add(actionItem);
	}

    public boolean isUpdateRequired(DbServer server) throws PssInternalException
	{
	// A server already recorded as failed is not checked again, and the caller skips its update.
	if(m_failedServers.containsKey(server.getName()))
	    return false;
	
	try
	    {
	    CheckServerUp checkServerUp = new CheckServerUp((GuiApi) null, server.getFullName(), server.getPort());
	    checkServerUp.invoke();

	    // Only a completed reachability check lets the caller update the server. An exception from
	    // CheckServerUp is treated the same as an incomplete check.
	    if (checkServerUp.isCompleted())
		return true;
	    }
	catch (Exception e)
	    {
	    // do nothing
	    }

	// Recording the name here is what later puts the server into the action item built by
	// addFailedServersActionItem.
	m_failedServers.put(server.getName(), "");

	if (!CommunicationForI3FP.inI3FP)
	    CliLogger.infoToScreen("Update of server " + server.getName() + " failed. Check action items for details.");
	
	return false;
	}

    public void updatePasswordEncryption(ActionItems actionItems) throws PssInternalException
	{
	backupOld();

	RunnableListRunAndCheck runner = new RunnableListRunAndCheck(REGISTRY_POOL);

	for (DbServer server : DbServers.loadByProxy(m_proxy, true, false))
	    {
	    ProxyEncryptionServerPasswords update = new ProxyEncryptionServerPasswords(this, server);
	    runner.addItem(update);
	    }

	runner.runAndCheck(true);

	addFailedServersActionItem(actionItems);
	}

    private void backupOld() throws PssInternalException
	{
	EnhancedTime currentTime = new EnhancedTime();
	// Each run writes to its own folder under ./products/i3fp/main/backup, named from the current
	// time, so earlier backups are not overwritten.
	String localBackupFileName = "./products/i3fp/main/backup/" + currentTime.getTimeForFileName() + "/password_backup.xml";
	new EnhancedFile(localBackupFileName).createFoldersForFile();

	// The settings file is fetched from the TYPE_FOCAL server installed for this proxy.
	FilesHandler filesHandler = new FilesHandler(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy));
	filesHandler.getFile("./infra/passwords/settings.xml", localBackupFileName);
	}

    public Hashtable<String, String> getFailedServers()
	{
	return m_failedServers;
	}
    }
