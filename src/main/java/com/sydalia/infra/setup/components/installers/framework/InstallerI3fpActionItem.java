/*
 * Maintains action items for the I3fp service on the component's server and queues new ones on the
 * setup process's action item list. Install queues a startup item, which is Unix only. It then
 * deletes pending removal items of both OS kinds whose folder equals the server's installation
 * folder. Edit queues the startup item only when none with resource 17697 already exists for the
 * server. Uninstall queues a removal item chosen by OS, plus a second item on Unix. It is skipped
 * on the main proxy while other proxies exist. Every mode that runs reports TIME when it finishes.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerI3fpActionItem extends InstallerComponent
{
	private static final int TIME = 2;
	
	/**
	 * Resource ids of the removal items. Install deletes matching pending ones, and uninstall
	 * creates one for the server's OS.
	 */
	private static final int ACTION_ITEM_REMOVE_I3FP_WIN = 17599;
	private static final int ACTION_ITEM_REMOVE_I3FP_UNIX = 17579;
	
	public InstallerI3fpActionItem(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Prevents a second startup item on edit. On a non-Unix server, addToMachineStartup
		// returns without adding anything anyway.
		if (ActionItems.getAllItems().filterByResourceId(17697).filterByInstallationServer(getComponentInstallation().getServer()).getSize() == 0)
			addToMachineStartup();

		getSetupProcess().progressReportCompleted(TIME, "action item");
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		addToMachineStartup();
		
		// Both ids are checked whatever the server's OS; only items for this server and folder are
		// deleted.
		removeExistingUninstallActionItem(ACTION_ITEM_REMOVE_I3FP_UNIX);		
		removeExistingUninstallActionItem(ACTION_ITEM_REMOVE_I3FP_WIN);
		
		getSetupProcess().progressReportCompleted(TIME, "action item");
	}

	private void removeExistingUninstallActionItem(int resourceId) throws PssInternalException
	{
		DbServer dbServer = getComponentInstallation().getServer();

		ActionItems actionItems = ActionItems.getPendingItems(resourceId);
		// Narrows the pending items to those for this server's name.
		actionItems = actionItems.filterByInstallationServerGlobal(dbServer.getName());

		for (ActionItem actionItem : actionItems.getItems())
		{
			boolean deleteActionItem = false;

			String actionItemFolder = actionItem.getResource().getParameters().getParameterValue("folder", true);

			// On Unix the folder must match case-sensitively; otherwise case is ignored. "C:\App"
			// matches "c:\app" on Windows, but "/opt/App" does not match "/opt/app" on Unix.
			if (dbServer.getOsFlavor() instanceof OsFlavorUnix)
			{
				if (actionItemFolder.equals(dbServer.getInstallationFolder()))
					deleteActionItem = true;
			}
			else
			{
				if (actionItemFolder.equalsIgnoreCase(dbServer.getInstallationFolder()))
					deleteActionItem = true;
			}

			if (deleteActionItem)
			{
				actionItem.delete();
			}
		}
	}

	private void addToMachineStartup() throws PssInternalException
	{
		UiMessage message = new UiMessage(17697);
		
		// only unix.
		DbServer dbServer = getComponentInstallation().getServer();
		// Any flavor other than Unix returns here, so no startup item is queued.
		if (dbServer.getOsFlavor() instanceof OsFlavorUnix == false)
			return;

		message.setParameter("server", dbServer.getName());
		message.setParameter("folder", dbServer.getInstallationFolder());

		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), message);

		// Only added to the process's list here; this method does not delete or persist anything.
		getSetupProcess().getActionItems().add(actionItem);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		DbProxy dbProxy = getSetupProcess().getProxy();
		
		// With only the main proxy present (size 1), the uninstall still proceeds. It is skipped
		// only when the main proxy has others beside it.
		if (dbProxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy()) && (DbProxies.loadAll(true).size()>1))
			return;

		DbServer dbServer = getComponentInstallation().getServer();

		// Only OsFlavorWindows switches the id; any other flavor keeps the Unix removal item.
		int actionItem = ACTION_ITEM_REMOVE_I3FP_UNIX;

		if (dbServer.getOsFlavor() instanceof OsFlavorWindows)
		{
			actionItem = ACTION_ITEM_REMOVE_I3FP_WIN;
		}

		UiMessage message = new UiMessage(actionItem, "remove i3fp service");
		message.setParameter("folder", dbServer.getInstallationFolder());

		ActionItem remove = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
		getSetupProcess().getActionItems().add(remove);

		// Unix servers also get a second item carrying the server name and folder.
		if (dbServer.getOsFlavor() instanceof OsFlavorUnix)
		{
			message = new UiMessage(17698);
			message.setParameter("server", dbServer.getName());
			message.setParameter("folder", dbServer.getInstallationFolder());

			ActionItem action = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
			getSetupProcess().getActionItems().add(action);
		}
		
		getSetupProcess().progressReportCompleted(TIME, "action item");
	}
	
}
