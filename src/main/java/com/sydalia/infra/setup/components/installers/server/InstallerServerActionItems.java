/*
 * Queues action items for the server component of a setup run and deletes pending items that the
 * current install, edit or uninstall makes obsolete. doEdit, doInstall and doUninstall each choose
 * which resource IDs to add or remove. Every addition goes through addActionItem, which the
 * "disable-server-action-items" parameter can switch off. Removals go through the static
 * removeExistingUninstallActionItem, which matches pending items to this server by name and
 * installation folder. getPriority runs the installer after commit, choosing the uninstall slot in
 * uninstall mode.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Description: add 'action item' for server uninstall during proxy uninstall.
 */
public class InstallerServerActionItems extends InstallerComponent
{
	/**
	 * Progress units that doInstall and doUninstall report when they finish, also returned as
	 * their time estimates; doEdit reports no progress, matching its estimate of 0.
	 */
	private static final int TIME = 2;
	/**
	 * Resource IDs for the UiMessage of each action item; removeExistingUninstallActionItem looks
	 * up pending items by the same ID.
	 */
	private static final int OPTIONAL_UNINSTALL = 17327;

	private static final int DELETE_FOLDER_WINDOWS = 17325;
	private static final int DELETE_FOLDER_UNIX = 17326;
     public static final int ADD_TO_MACHINE_STARTUP = 17697;
     public static final int REMOVE_FROM_MACHINE_STARTUP = 17698;
     public static final int REMOVE_SERVER_LEFTOVERS_WIN = 17583;
     public static final int REMOVE_SERVER_LEFTOVERS_UNIX = 17584;
     public static final int REPLACE_IP_WITH_HOSTNAME = 17701;

     /**
      * Message parameter keys; FOLDER is written by addActionItem and read back by
      * removeExistingUninstallActionItem to tie an item to one installation folder.
      */
     public static final String FOLDER = "folder";
	public static final String SERVER = "server";
     
     /**
      * Description: constructor.
      * 
      * @param setupProcess
      *        process
      * @param componentInstallation
      *        component installation
      * @throws PssInternalException
      *         error
      */
	public InstallerServerActionItems(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
      */
     @Override
     protected void doEdit() throws PssInternalException
	{
          DbServer server = getComponentInstallation().getServer();

          // With no product installation registered on the server, an optional uninstall is
          // offered with origin UNINSTALL, but not when the process is a server setup process.
          // Once a product is registered, a pending optional uninstall for this folder no longer
          // applies.
          if(RegisteredProductInfrastructure.containsProductInstallation(server, false) == false)
          {
               if(getSetupProcess() instanceof SetupProcessServer == false)
               {
                    //editing server and it is not installed in this setup
                    //add 'optional' root uninstall
                    addActionItem(OPTIONAL_UNINSTALL, getParametersForUninstallOptional(server), ActionItemOrigin.UNINSTALL);
               }
          }
          else
          {
               //is installed and is being edited
               removeExistingUninstallActionItem(server, OPTIONAL_UNINSTALL);
          }
		// The setup parameter overrides the stored relay flag, and the stored flag is the default
		// when the parameter is absent.
		boolean viaRelay = getComponentInstallation().getServer().getRelay();
		viaRelay = getSetupProcess().getParameters().getParameterValueAsBooleanWithDefault("server-machine-use-communication-relay-", viaRelay);
		if (viaRelay == true)
		{
			// With relay routing, a pending hostname-replacement item for this server no longer
			// applies.
			removeExistingUninstallActionItem(server, REPLACE_IP_WITH_HOSTNAME);
		}
		else
		{
			handleI3fpResolving();
		}
	}

	/**
	 * Only monitored servers are checked. If ServerCheck can reach i3fp at the stored full name
	 * and port, nothing changes. Otherwise a direct-routing-disable indication is created and a
	 * REPLACE_IP_WITH_HOSTNAME item is queued. A PssInternalException is swallowed when
	 * InstanceUninstallErrorHandler reports it handled; otherwise it is rethrown.
	 */
	private void handleI3fpResolving() throws PssInternalException
	{
		try
		{
			DbServer server = getComponentInstallation().getServer();//the installed server, not the setup parameters

			boolean canChange = server.getMonitored();
			if (canChange == false)
			{
				return;
			}

			ServerCheck check = new ServerCheck(server.getFullName(), server.getPort());
			if (check.canConnectToI3fp())
			{
				return;
			}
			//cannot connect to i3fp - disable direct routing and add an action item
			InstallerServerRelayAndJava.updateDisableDirectIndication(server.getFullName(), server.getPort(), true);
			// No extra parameters and no origin override, so the ActionItem keeps its default
			// origin.
			addActionItem(REPLACE_IP_WITH_HOSTNAME, null, null);
		}
		catch (PssInternalException e)
		{
			if (new InstanceUninstallErrorHandler(getSetupProcess()).handleError(e))
			{
				return;
			}
			throw e;
		}
	}
	
     
     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doInstall()
      */
     @Override
     protected void doInstall() throws PssInternalException
     {
          DbServer server = getComponentInstallation().getServer();
          // Only Unix servers get a machine-startup action item.
          if(server.getOsFlavor() instanceof OsFlavorUnix)
          {
               addActionItem(ADD_TO_MACHINE_STARTUP, null, null);
          }

          // Both OS variants are removed whatever the server's flavor; the folder match inside
          // still follows this server's flavor.
          removeExistingUninstallActionItem(server, DELETE_FOLDER_UNIX);
          removeExistingUninstallActionItem(server, DELETE_FOLDER_WINDOWS);
          removeExistingUninstallActionItem(server, REMOVE_FROM_MACHINE_STARTUP);
          removeExistingUninstallActionItem(server, REMOVE_SERVER_LEFTOVERS_UNIX);
          removeExistingUninstallActionItem(server, REMOVE_SERVER_LEFTOVERS_WIN);

          getSetupProcess().progressReportCompleted(TIME, "server action item");
     }

     /**
      * Fetches pending items with the given resource ID and narrows them to this server's name. It
      * then deletes each item whose FOLDER parameter equals the installation folder: exact match
      * on Unix, case-insensitive otherwise. For example, "C:\App" and "c:\app" match on Windows,
      * but "/opt/App" and "/opt/app" do not match on Unix.
      */
     public static void removeExistingUninstallActionItem(DbServer server, int uninstallItemId) throws PssInternalException
     {
          ActionItems existingItems = ActionItems.getPendingItems(uninstallItemId);
          existingItems = existingItems.filterByInstallationServerGlobal(server.getName());

          for(ActionItem item : existingItems.getItems())
          {
               boolean remove = false;

               String folder = item.getResource().getParameters().getParameterValue(FOLDER, true);
               if(server.getOsFlavor() instanceof OsFlavorUnix)
               {
                    if(folder.equals(server.getInstallationFolder()))
                    {
                         remove = true;
                    }
               }
               else
               {
                    if(folder.equalsIgnoreCase(server.getInstallationFolder()))
                    {
                         remove = true;
                    }
               }

               if(remove == true)
               {
                    item.delete();
               }
          }
     }
     

     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doUninstall()
      */
     @Override
     protected void doUninstall() throws PssInternalException
     {
          DbServer server = getComponentInstallation().getServer();

          // A required uninstall queues forced items: folder deletion plus startup removal on
          // Unix, folder deletion alone elsewhere. It then drops any pending optional item for the
          // folder, since the forced items replace it.
          if(InstallerServer.isUninstallRequired(getSetupProcess(), server) == true)
          {
          	//add 'forced'(non optional) uninstall actionItems
               if(server.getOsFlavor() instanceof OsFlavorUnix)
               {
                    addActionItem(DELETE_FOLDER_UNIX, null, null);
                    addActionItem(REMOVE_FROM_MACHINE_STARTUP, null, null);
               }
               else
               {
                    addActionItem(DELETE_FOLDER_WINDOWS, null, null);
               }
               //remove optional uninstall
               removeExistingUninstallActionItem(server, OPTIONAL_UNINSTALL);
          }
          else
          {
               //uninstalling the server is optional - suggest it to the user
               addActionItem(OPTIONAL_UNINSTALL, getParametersForUninstallOptional(server), null);
          }

          getSetupProcess().progressReportCompleted(TIME, "server action item");
     }

     /**
      * Builds the CLI arguments for the optional uninstall. Pre-increment numbers the keys 1 to 5
      * in call order: "cli-dynamic-parameter-to-replace1" holds the server process, 2 the
      * uninstall mode, 3 the server name, 4 the proxy id and 5 the uninstall-ignore flag.
      * Reordering these calls renumbers them.
      */
     private Parameters getParametersForUninstallOptional(DbServer server) throws PssInternalException
	{
		Parameters parameters = new Parameters();

		parameters.setParameter("cli-action", "setup");
          int index = 0;
          parameters.setParameter("cli-dynamic-parameter-to-replace" + (++index), "setup-process=server");
		parameters.setParameter("cli-dynamic-parameter-to-replace" + (++index), "setup-mode=" + FactorySetupMode.UNINSTALL);
          parameters.setParameter("cli-dynamic-parameter-to-replace" + (++index), "handle-server-machine-name=" + server.getName());
          parameters.setParameter("cli-dynamic-parameter-to-replace" + (++index), "detected-proxy-id=" + server.getProxy().getId());
		// Copies this run's uninstall-ignore flag (default false) into the queued command.
		boolean ignoreUninstall = getParameters().getParameterValueAsBooleanWithDefault("uninstall-ignore", false);
		parameters.setParameter("cli-dynamic-parameter-to-replace" + (++index), "uninstall-ignore=" + ignoreUninstall);
		
		return parameters;
	}

     private void addActionItem(int resourceId, Parameters parameters, ActionItemOrigin actionItemOrigin) throws PssInternalException
     {
     	// Checked before anything is built, so a disabled run neither resolves the focal server
     	// nor touches the action-item list.
     	if(getParameters().getParameterValueAsBooleanWithDefault("disable-server-action-items", false) == true)
     	{
     		//action items disabled by parameter
     		return;
     	}
     	
          DbServer server =  getComponentInstallation().getServer();

          UiMessage message = new UiMessage(resourceId);
          if(parameters != null)
          {
               message.setParameters(parameters);
          }
          // SERVER and FOLDER are set after any supplied parameters, on every item.
          message.setParameter(SERVER, server.getName());
          message.setParameter(FOLDER, server.getInstallationFolder());

          // Resolves the installed focal server on this process's proxy to put its full name in
          // the message.
          message.setParameter("i3fp-server", 
          		RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy()).getFullName());

          ActionItem item = new ActionItem(getComponentInstallation(), getSetupProcess(), message);
          // A null origin keeps whatever origin the ActionItem constructor assigned.
          if(actionItemOrigin != null)
          {
               //overriding default action item origin
          	item.setOrigin(actionItemOrigin);
          }
          getSetupProcess().getActionItems().add(item);
     }

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		// Uninstall mode gets the post-commit uninstall slot; every other mode gets the normal
		// post-commit install slot.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{
			//uninstall mode
			return InstallerPriority.POST_COMMIT_UNINSTALL;
		}

		//add action items right after commit
		return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
	}

	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationEdit()
	 */
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0; // cannot know -> nothing added
	}

	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationInstall()
	 */
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}

	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationUninstall()
	 */
	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}

}
