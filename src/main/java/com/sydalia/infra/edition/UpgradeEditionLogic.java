package com.sydalia.infra.edition;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.framework.InstallerSqlStandardEdition;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

/**
 * Switches the installation to the edition in the license file, then reruns setup in edit mode on
 * the framework and on every other server. If any step throws, the edition saved in the registry
 * is made active again.
 */
public class UpgradeEditionLogic
{
	private GuiApiProgress m_guiApi;
	private String m_installationCdPath;
	private String m_licensePath;
	private Integer m_userId;
	
	private ActionItems m_items;
	
	public static final int EDIT_SERVER_WEIGHT = 60;
	public static final int EDIT_FRAMEWORK_WEIGHT = 120;

	
	public UpgradeEditionLogic(GuiApiProgress guiApi, String installationCdPath, Integer userId, String licensePath)
	{
		m_guiApi = guiApi;
		m_installationCdPath = installationCdPath;
		m_userId = userId;
		m_licensePath = licensePath;
	}

	
	public ActionItems doWork() throws PssInternalException
	{
		// weight according to edit group
		int total = UpgradeEditionLogic.EDIT_FRAMEWORK_WEIGHT + DbServers.loadAll(true, true).size() * UpgradeEditionLogic.EDIT_SERVER_WEIGHT;
		// The total is one framework weight plus one server weight per loaded server. For example,
		// three servers give 120 + 3 * 60 = 300.
		GuiApiProgress.updateProgress(m_guiApi, 0, total, "initialize progress");
		
		m_items = new ActionItems();
		
		// Must run before doWorkSafe, because the steps below read FactoryEdition.getEdition() and
		// expect the target edition. It also saves the current edition for restoreEdition.
		setEditionInRegistry(); // set new edition we upgrading to 

		// Do work
		try
		{
			doWorkSafe();
		}
		catch (PssInternalException e)
		{
			// return previous edition if there was an error
			restoreEdition();
			// After restoring, the exception still propagates, so action items collected so far
			// are neither invoked nor returned.
			throw e;
		}

		// Reached only on success. Removing the entry lets a later run save the edition that is
		// active then.
		clearUpdateEditionInRegistry();	// clear registry entry which was set to restore previous edition

		m_items.invokeAdd();
		return m_items;
	}
	
	private void doWorkSafe() throws PssInternalException
	{
		// Order of steps: remote SQL instances, then framework setup, then framework services for
		// the now-active edition, then the remaining servers.
		updateRemoteInstances();	// enable agent config and stored procedures according to edition
		editFramework();			// update framework
		
		FactoryEdition.getEdition().installFwServices();	// push services config files according to active edition


		editServers();		// edit other servers
	}
	
	
	/**
	 * Enable/Disable entities on SQL and restart SQL agents
	 */
	private void updateRemoteInstances()
		throws PssInternalException
	{
		// This is already the target edition, since setEditionInRegistry ran first. Only an
		// upgrade to ENTERPRISE touches remote instances.
		if (!FactoryEdition.getEdition().equals(FactoryEdition.ENTERPRISE))
		{
			// Do nothing if editing to non-enterprise edition
			return;
		}
		
		InstallerSqlStandardEdition.updateRemoteRegistry(false);
		restartSqlAgents();	// restart agents
	}


	/**
	 * Restart SQL agents
	 */
	private void restartSqlAgents() throws PssInternalException
	{
		Agents agents = new Agents();
		agents.loadAll();
		agents = agents.filterByProduct(RegisteredProductSqlServer.PRODUCT_CODE);

		agents.setIgnoreControlErrors(true);

		// Each of the stop and start phases waits up to 30000 ms (30 s) per agent.
		long timeoutPerAgent = 30000L;
		agents.stopAndWaitForStatusGuiWrapper(m_guiApi, timeoutPerAgent);
		agents.startAndWaitForStatusGuiWrapper(m_guiApi, timeoutPerAgent);
	}
	

	/**
	 * Set previous edition as active edition, if possible
	 * @throws PssInternalException
	 */
	private void restoreEdition() throws PssInternalException
	{
		// Null means no previous edition was saved, so the active edition is left as it is.
		Element previousEdition = QuickRegistry.getTree("/registry/products/infrastructure/installer/settings/upgrade-edition-nice", false);
		
		if (previousEdition == null)
		{
			return;	// Nothing to restore
		}
		
		FactoryEdition.updateEdition(previousEdition.getText());
		
		clearUpdateEditionInRegistry();
	}
	
	
	/**
	 * Delete the element which was set to restore previous edition
	 * @throws PssInternalException
	 */
	private void clearUpdateEditionInRegistry() throws PssInternalException
	{
		QuickRegistry.delete("/registry/products/infrastructure/installer/settings/upgrade-edition-nice");
	}


	/**
	 * Edit remote servers according to new edition
	 * @throws PssInternalException
	 */
	private void editServers() throws PssInternalException
	{
		DbServers servers = DbServers.loadAll(true, false); // all servers inc additional
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();

		// It is acceptable that different servers will work with different edition (ie snmp and sql agent)
		for (DbServer server : servers)
		{
			// The main server is skipped here, so only additional servers are edited in this loop.
			if (mainServer.equals(server))
			{
				// Skip main server
				continue;
			}

			editServer(server);
		}
	}
	
	/**
	 * An unreachable server is not edited and does not stop the run. Instead an action item
	 * records the setup CLI parameters needed to finish it later.
	 */
	private void editServer(DbServer server)
		throws PssInternalException
	{
		// check if edited server reachable
		if (!new CommunicationVerifier().isListenerUp(server))
		{
			addActionItemServerIsDown(server);
			return;
		}
		
		SetupParameters parameters = getParameters("server");
		
		// pass server name
		parameters.setParameter("handle-server-machine-name", server.getName()); //$NON-NLS-1$
		
		GuiApiProgressSubComponent sub = new GuiApiProgressSubComponent(m_guiApi, EDIT_SERVER_WEIGHT, "edit server " + server.getName()); //$NON-NLS-1$
		runSetup(parameters, sub);	
	}

	
	/**
	 * Builds edit-mode parameters flagged as an edition upgrade. The CD path is passed only when
	 * it is neither null nor empty.
	 */
	private SetupParameters getParameters(String processName) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();

		parameters.setParameter("setup-process", processName);
		parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		parameters.setParameter("upgrade-edition", true);
		
		if (!new EnhancedString(m_installationCdPath).isEmptyOrNull())
		{
			parameters.setParameter("installation-cd-path", m_installationCdPath); //$NON-NLS-1$
		}
		
		return parameters;
	}

	
	private void runSetup(SetupParameters parameters, GuiApiProgressSubComponent sub) throws PssInternalException
	{
		// load setup process
		FactorySetupProcess factory = new FactorySetupProcess();
		SetupProcess process = factory.produce(parameters, null);
		// Parameters are loaded with full passwords into the process. Its parameters, not the ones
		// passed in, are the ones that run.
		process.loadParameters(LoadPasswords.FULL, true);    
		
		ActionItems items = SetupProcess.produceAndRunWithRequest(process.getParameters(), sub, String.valueOf(m_userId), false);

		// Items from every setup run accumulate here and are returned by doWork.
		m_items.add(items);
	}
	
	private void addActionItemServerIsDown(DbServer server) throws PssInternalException
	{
		UiMessage message = new UiMessage(11316, "complete server upgrade"); //$NON-NLS-1$
		message.setParameter("server-name", server.getName()); //$NON-NLS-1$
		
		message.setParameter("cli-action", "setup"); //$NON-NLS-1$ //$NON-NLS-2$
		message.setParameter("cli-dynamic-parameter-to-replace1", "setup-process=server"); //$NON-NLS-1$ //$NON-NLS-2$
		message.setParameter("cli-dynamic-parameter-to-replace2", "setup-mode=" + FactorySetupMode.EDIT); //$NON-NLS-1$ //$NON-NLS-2$
		message.setParameter("cli-dynamic-parameter-to-replace3", "handle-server-machine-name=" + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		message.setParameter("cli-dynamic-parameter-to-replace4", "detected-proxy-id=" + server.getProxy().getId());
		
		DbInstallation dbInstallation = RegisteredProductInfrastructure.getInfraInstallation(server, false, true);
		ActionItem item = new ActionItem(dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null);

		m_items.add(item);
	}
	
	private void editFramework() throws PssInternalException
	{
		SetupParameters parameters = getParameters("framework");
		
		// ignore liferay portlet explode
		parameters.setParameter("files-ignore-locked", "psui_asd_deploy_liferay_ALL.zip"); //$NON-NLS-1$
		
		GuiApiProgressSubComponent sub = new GuiApiProgressSubComponent(m_guiApi, EDIT_FRAMEWORK_WEIGHT, "edit framework"); //$NON-NLS-1$
		runSetup(parameters, sub);
	}	
	
	
	private void setEditionInRegistry() throws PssInternalException
	{
		// An entry left by an earlier unfinished run is kept. The saved edition therefore stays
		// the one active before the first attempt, not a partly switched one.
		Element element = QuickRegistry.getTree("/registry/products/infrastructure/installer/settings/upgrade-edition-nice", false);
		
		// write active edition only if element is null, so we can restore it when
		// the first time we enter this method
		if (element == null)
		{
			String editionClearText = FactoryEdition.getEdition().toString();
			QuickRegistry.setValue("/registry/products/infrastructure/installer/settings/upgrade-edition-nice", editionClearText);
		}

		FactoryEdition.updateEdition(getEditionFromLicense());
	}


	private String getEditionFromLicense() throws PssInternalException
	{
		LicenseApplier licenseApplier = new LicenseApplier();
		
		AbstractEdition edition = licenseApplier.getLicenseEdition(m_licensePath);
		
		return edition.toString();
	}
}
