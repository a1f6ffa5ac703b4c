/*
 * Moves the infrastructure focal installation from an old server to a new one. move() first
 * rewrites the infrastructure database, then repoints the proxy entry and asks the old server to
 * switch to BA. After that it marks the main proxy, refreshes the servers and removes an alerts
 * point left alone on the old server. It finishes by resynchronizing time, recording a dormant
 * action item and syncing the proxy. Most steps load the old or new DbServer by name through the
 * proxy again, instead of passing one along.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsPoint;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.time.core.ServersSynchronizerTask;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

public class MoveFocalI3fp extends MoveFocal
{
	@Override
	public void move() throws PssInternalException
	{
		// updateInfraDb must run first, because it creates the new server record when none exists,
		// and the later lookup of the new server by name depends on that record.
		updateInfraDb();
		RenameServer.updateProxyEntry(getOldServer(), getNewServer(), getProxy());
		revertOldI3fp();
		DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
		updateProxiesMain(newServer);
		RenameServer.updateServers(getNewServer(), getProxy());
		handleAlerts();
		new ServersSynchronizerTask().run();
		DormantActionItem.createActionItem(newServer);
		SyncProxy.syncToProxy(getProxy().getId(), true, true, false, true, true);
	}
	
	private void handleAlerts() throws PssInternalException
	{
		DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);
		
		DbInstallations dbInstallations = oldServer.getInstallations(true);
		
		// The alerts point is removed only when the old server has exactly two installations and
		// one of them is an alerts point. For example, three installations, or two installations
		// without an alerts point, leave the old server untouched.
		if (dbInstallations.size() != 2)
		{
			return;
		}

		if (dbInstallations.filterByInstallationType(RegisteredProductAlertsPoint.INSTALLATION_POINT).size() == 0)
		{
			return;
		}
		
		uninstallAlerts(oldServer);
	}
	
	private void uninstallAlerts(DbServer oldServer) throws PssInternalException
	{
		// The agent is stopped before the uninstall, with control errors ignored so that a failed
		// stop does not abort the move.
		Agent agent = new Agent(oldServer, RegisteredProductAlertsPoint.TYPE_POINT);
		agent.setIgnoreControlErrors(true);
		agent.stopAndWaitForStatus(0L);
		
		// A dummy setup process, built from null, collects the action items raised by the
		// uninstall and the removal. invokeAdd then adds them all at the end.
		SetupProcessDummy setupProcessDummy = new SetupProcessDummy(null);
		ComponentInstallation componentInstallation = new ComponentInstallation(RegisteredProductAlertsPoint.TYPE_POINT, oldServer);
		
		new InstallerAlertsPoint(setupProcessDummy, componentInstallation).doUninstall();

		RegisteredProductAlertsPoint.TYPE_POINT.remove(setupProcessDummy, oldServer);
		
		setupProcessDummy.getActionItems().invokeAdd();
	}
	
	private void revertOldI3fp() throws PssInternalException
	{
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);
		
		// Sends the in-switch-to-ba request for the old server, addressed by its database id. The
		// request body is only a placeholder string.
		ClientRequestor clientRequestor = new ClientRequestor("in-switch-to-ba", "/server_id/" + dbServer.getId());
		
		ClientData data = new ClientData(new EnhancedString("dummy").getInputStream());
		
		try
		{
			data = clientRequestor.sendAndReceive(data);
		}
		catch (CommunicationException ex)
		{
			// Only connection errors abort the move. Any other communication error is swallowed,
			// and the code goes on to wait for the listener.
			if (CommunicationConnectException.isConnectError(ex))
			{
				throw ex;
			}
		}
		
		// A fixed pause of 10000 ms, which is 10 seconds, before polling the old server's listener
		// for startup.
		EnhancedTime.sleep(10000);

		new ListenerStartupWait(dbServer.getFullName(), dbServer.getPort(), true, null, true).waitForStartup();
		// The focal point file on the old server is rewritten only after its listener answers
		// again.
		new I3FocalPointFile(dbServer).updateFileOnServer();
	}
	
	private void updateInfraDb() throws PssInternalException
	{
		DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);
		
		// The old focal installation is retyped to BA before the new server gets its own focal.
		// The new server record must also exist before the main installation and the updates can
		// be moved to it.
		updateInfraDbI3fpToBa(oldServer);
		DbServer newServer = updateInfraDbNewServer(oldServer);
		updateInfraDbMainInstallation(oldServer, newServer);
		updateUpdates(oldServer, newServer);
	}
	
	private void updateUpdates(DbServer oldServer, DbServer newServer) throws PssInternalException
	{
		// Every update from the old server is recorded on the new one as completed. Every required
		// update is copied over as a new required entry.
		for (DbUpdate oldUpdate : DbUpdates.loadByServerSortedByTimeStartingFromNewest(oldServer))
		{
			DbUpdate newUpdate = new DbUpdate(newServer, oldUpdate.getUpdateId(), true);
			newUpdate.setCompleted(true);
			newUpdate.addOrUpdate();
		}
		
		for (DbUpdateRequired oldUpdateRequired : DbUpdatesRequired.loadByServer(oldServer))
		{
			DbUpdateRequired newUpdateRequired = new DbUpdateRequired(newServer, oldUpdateRequired.getUpdateId(), true);
			newUpdateRequired.addOrUpdate();
		}
	}
	
	private void updateInfraDbMainInstallation(DbServer oldServer, DbServer newServer) throws PssInternalException
	{
		DbInstallation mainInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
		
		// The main installation is moved only if it sat on the old server; otherwise it stays
		// where it is.
		if (mainInstallation.getServer().equals(oldServer))
		{
			mainInstallation.setServer(newServer);
			mainInstallation.update();
		}
	}
	
	private DbServer updateInfraDbNewServer(DbServer oldServer) throws PssInternalException
	{
		// This lookup may return null. A missing new server is then created as another server
		// beside the old one, using the new name for both name arguments.
		DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, false);
		
		if (newServer == null)
		{
			EntityServer entityServer = new EntityServer(oldServer.getProxy(), getNewServer(), getNewServer());
			newServer = entityServer.addAsOtherServer(oldServer);
		}

		// A focal installation is added only if the new server has none, so running this step
		// again does not add a second one. Its version comes from the old server.
		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(newServer, false))
		{
			new EntityInstallation(newServer, RegisteredProductInfrastructure.TYPE_FOCAL).add(getVersion());
		}
		
		SyncProxy.syncToProxy(newServer.getProxy().getId(), true, false, false, true, true);

		// The OS details and the listener's installation folder are read live from the new server
		// and stored on its record. A single update then saves them together.
		GetOs getOs = new GetOs(newServer.getFullName(), newServer.getPort());
		getOs.invoke();
		getOs.fillDbServer(newServer);
		
		ListenerIdCheck listenerIdCheck = new ListenerIdCheck(newServer.getFullName(), newServer.getPort());
		newServer.setInstallationFolder(listenerIdCheck.getFolder());
		
		newServer.update();
		return newServer;
	}
	
	private void updateInfraDbI3fpToBa(DbServer oldServer) throws PssInternalException
	{
		// If the old server has no focal installation record, nothing is retyped.
		DbInstallation oldI3fpInstallation = DbInstallation.loadByServerAndComponentInstallationType(oldServer, RegisteredProductInfrastructure.TYPE_FOCAL, false, false);
		
		if (oldI3fpInstallation != null)
		{
			oldI3fpInstallation.setType(DbInstallationType.loadByCode(RegisteredProductInfrastructure.INSTALLATION_BA, true));
			oldI3fpInstallation.update();
		}
	}
	
	private String getVersion() throws PssInternalException
	{
		DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);
		
		// The version is taken from the first infrastructure-product installation on the old
		// server, whatever its installation type.
		return oldServer.getInstallations(false).filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE).getFirst().getVersion();
	}
	
	/**
	 * Does nothing unless the given server hosts the main infrastructure installation. Otherwise
	 * it visits every proxy, marks as main only the one that equals the main installation's proxy,
	 * and clears the flag on all the others.
	 */
	public static void updateProxiesMain(DbServer server) throws PssInternalException
	{
		if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(server, false))
		{
			return;
		}
		
		DbProxy proxyMain = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		
		for (DbProxy proxy : DbProxies.loadAll(true))
		{
			boolean isMain = false;
			
			if (proxyMain.equals(proxy))
			{
				isMain = true;
			}
			
			Attach.setProxyMain(proxy, isMain);
		}
	}
}
