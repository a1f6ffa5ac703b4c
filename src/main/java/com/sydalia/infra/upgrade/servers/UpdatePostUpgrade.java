/*
 * Runs after a server's upgrade to bring that server's records, services and files up to date.
 * install drives a fixed sequence: it loads the current server, stops its agents, runs the Windows
 * services update, stamps every installation with a new version, drops agent installations that
 * have no instances, and pushes sync, cache and OS-authentication updates. It then deletes
 * obsolete files, restarts the agents, and recalculates time slices and pull tasks. The
 * m_isProxyMachine flag is set only by updateServices and read by updateSyncFiles and
 * removeOldFiles, so updateServices must run before them. The other interface hooks are empty, and
 * no extra disk space is requested.
 */
package com.sydalia.infra.upgrade.servers;

import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsPoint;
import com.sydalia.alerts.setup.components.types.InstallationCodeAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.DeleteOldJars;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightNetwork;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Will update each of the servers after the server is upgraded.
 *
 */
public class UpdatePostUpgrade
	implements InterfaceUpdateClass
{
	/**
	 * Set to true only when updateServices finds a FOCAL installation on a Windows server. It
	 * stays false on other platforms even if FOCAL is present, so the proxy-only file sync and
	 * cleanup are skipped there.
	 */
	private boolean m_isProxyMachine = false;

	@Override
	public void initialize(Element parameters)
		throws PssInternalException
	{

	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
	}

	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		DbServer dbServer = DbServer.loadById(utilities.getCurrentServerId(), true);
		// Agents stay stopped while services, records and files change, and are restarted only
		// after removeOldFiles. The time-slice and pull-task steps run after the agents are
		// running again.
		utilities.agentsStopAllOnCurrentServer(true, true);
		// Must precede updateSyncFiles and removeOldFiles because it is the only place
		// m_isProxyMachine is set.
		updateServices(utilities, dbServer);		
		updateVersion(utilities, dbServer);
		removeNonConnectedAgents(utilities, dbServer);
		updateSyncFiles(dbServer);
		sendUpdateServer(dbServer);
		updateOSAuthenticationServices(utilities, dbServer);
		removeOldFiles();
		utilities.agentsStartAllOnCurrentServer(true, true);
		updateStsTimeSlices(utilities, dbServer);
		// Pull tasks are updated for the server's proxy id, not for the server id.
		new StsUpdatePullTasks().update(dbServer.getProxy().getId());
	}
	
	/**
	 * Old jars are deleted on every server, while the predefined query files and the i3fp patches
	 * and transient paths are removed only on a machine flagged as a proxy by updateServices.
	 */
	private void removeOldFiles() throws PssInternalException
	{
		new DeleteOldJars().doWork();
		if(m_isProxyMachine)
		{
			deleteFile("products/dbms/files/predefined_queries/in_clusters.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_bundle_versions.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_bundle_version.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_patch.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_patches.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_staging_agent.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_staging_agents.xml");
			deleteFile("products/dbms/files/predefined_queries/in_upgrade_servers.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_product_technologies.xml");
			deleteFile("products/dbms/files/predefined_queries/in_db_product_technology.xml");
    		deleteFile("products/dbms/files/predefined_queries/in_inventory.xml");
			deleteFile("products/i3fp/patches");
			deleteFile("products/i3fp/transient");
		}
	}

	/**
	 * Deletes recursively, so a directory path such as products/i3fp/patches is removed together
	 * with its contents.
	 */
	private void deleteFile(String filePath) throws PssInternalException
	{
		new LocalFilesUtility().deleteFileRecursive(filePath);
	}

	private void updateOSAuthenticationServices(InterfaceUpdateClassUtilities utilities, DbServer dbServer) throws PssInternalException
	{
		OsAuthenticationUpdate osAuthenticationUpdate = new OsAuthenticationUpdate(dbServer);
		osAuthenticationUpdate.doWork(utilities, false);
	}
	
	/**
	 * Only on a proxy machine, sends one copy-general-files request to in-sync-handler addressed
	 * by the alias /proxy/ plus the proxy id, for example /proxy/12 for proxy 12.
	 */
	private void updateSyncFiles(DbServer dbServer) throws PssInternalException
	{
		if(m_isProxyMachine)
		{
			String alias = "/proxy/" + dbServer.getProxy().getId();
    		Requestor requestor = new Requestor("in-sync-handler", alias);
    		requestor.addRequest("copy-general-files");
    		requestor.sendRequests();
		}
	}

	/**
	 * Slice sizes are recalculated only when a FOCAL installation exists, but the change notice in
	 * informTimeSliceChange is sent in either case.
	 */
	private void updateStsTimeSlices(InterfaceUpdateClassUtilities utilities, DbServer dbServer)
			throws PssInternalException {

		DbInstallation installation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, true, false);
		if(installation != null)
			new TimeSliceSizeCalculate(dbServer.getProxy()).doWork(utilities);

		informTimeSliceChange(dbServer);
	}
	
	/**
	 * Announces a slice size setting change for every environment on the server's proxy, as an
	 * unsynchronized request whose errors are suppressed.
	 */
	private void informTimeSliceChange(DbServer dbServer) throws PssInternalException
	{
		InformerParameters informerParameters = new InformerParameters("PW", "FP", "", dbServer.getProxy().getId(), "SLICE_SIZE_SETTINGS");

		StringBuffer sb = new StringBuffer();
		// Each id is prefixed with a comma, and substring(1) later drops the first one: ids 3 and
		// 7 build ",3,7" and send "3,7".
		for(Iterator iterator = DbEnvironments.loadByProxy(dbServer.getProxy()).getList().iterator(); iterator.hasNext();)
		{
			DbEnvironment environment = (EnhancedDbEnvironment) iterator.next();
			sb.append("," + environment.getId());
		}


		// A proxy with no environments leaves the buffer empty, so nothing is sent.
		if (sb.length() <= 0)
			return;

		String envList = sb.substring(1);
		informerParameters.addFreeParameter("updated-env-list", envList);
		informerParameters.setSynchronized(false);
		informerParameters.setSuppressError(true);

		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(informerParameters);
		requestor.send();
	}
	
	private void sendUpdateServer(DbServer dbServer)
		throws PssInternalException
	{
		CacheUpdate.updateListener(dbServer.getFullName(), dbServer.getPort(), null);
	}

	/**
	 * The script's installation code defaults to the BA installation and switches to FOCAL when a
	 * FOCAL installation is found, which also marks the machine as a proxy; non-Windows servers
	 * run nothing here.
	 */
	private void updateServices(InterfaceUpdateClassUtilities utilities, DbServer dbServer)
		throws PssInternalException
	{
		// The wizard-api services update runs only on Windows servers
		if (dbServer.getOsFlavor().getCode().equals(new OsFlavorWindows().getCode()))
		{
			String installationCode = RegisteredProductInfrastructure.INSTALLATION_BA.getCode();
			DbInstallation installation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, true, false);
			if(installation != null)
			{
				m_isProxyMachine = true;
				installationCode = InstallationCode.FOCAL.getCode();
			}
			utilities.runUpdateScriptOnCurrentServerWizardApi("01",
																false,
																"empty",
																"empty",
																RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
																installationCode, 0);
		}
	}

	/**
	 * Every installation on the server gets the version string 9.0.1, saved one record at a time
	 * with update().
	 */
	private void updateVersion(InterfaceUpdateClassUtilities utilities, DbServer dbServer)
			throws PssInternalException
	{
		DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, true);
		for(DbInstallation dbInstallation : dbInstallations)
		{
			dbInstallation.setVersion("9.0.1");
			dbInstallation.update();
		}
	}
	
	/**
	 * Only installations with zero instances are candidates. An Alerts point one is picked only
	 * when isFocalExistsOnServer is false, and a network one is picked in every case. If several
	 * match the same type, the last one found wins, so at most one of each is removed.
	 */
	private void removeNonConnectedAgents(InterfaceUpdateClassUtilities utilities, DbServer dbServer)
		throws PssInternalException
	{
		DbInstallations dbInstallations = dbServer.getInstallations(true);
		DbInstallation dbInstallationNetwork = null;
		DbInstallation dbInstallationAlertsPoint = null;
		for(DbInstallation dbInstallation:dbInstallations)
		{
			DbInstanceInstallations dbInstanceInstallations = dbInstallation.getInstallationInstances(true);
			if(dbInstanceInstallations.getInstances().size() == 0)
			{
				//The Alerts point is removed only if there is no FocalPoint installed on the server
				if(dbInstallation.getType().getInstallationCode().equals(new InstallationCodeAlertsPoint()))
				{
					if(!isFocalExistsOnServer(dbServer))
					{
						dbInstallationAlertsPoint = dbInstallation;
					}
				}
				else if(dbInstallation.getType().getInstallationCode().equals(new InstallationCodeInsightNetwork()))
				{
					dbInstallationNetwork = dbInstallation;
				}
			}
		}
		if(dbInstallationAlertsPoint != null)
		{
			// A failed uninstall is only logged. The installation record below is removed either
			// way, so the upgrade goes on.
			try
			{
				removeAlertsPoint(dbServer, utilities);
			}
			catch(PssInternalException e)
			{
				utilities.logMessage("Unable to remove Alerts point. " + e.getMessageStackTrace());
			}
			
			// Runs even when removeAlertsPoint returned early on a Unix server, so the record goes
			// away without any uninstall script.
			new EntityInstallation(dbInstallationAlertsPoint).remove(true);
		}
		
		if(dbInstallationNetwork != null)
		{
			try
			{
				removeNetwork(dbServer, utilities);
				
			}
			catch(PssInternalException e)
			{
				utilities.logMessage("Unable to remove Insight Network agent. " + e.getMessageStackTrace());	
			}
			
			new EntityInstallation(dbInstallationNetwork).remove(true);
		}

		
	}
	
	/**
	 * Runs the uninstall script and then the action-items script against the same dummy setup
	 * process. Action items from both accumulate there and are then handed to utilities one by
	 * one.
	 */
	private void removeNetwork(DbServer dbServer, InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		SetupProcessDummy setupProcess = new SetupProcessDummy(null);
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(dbServer.getInstallationFolder());
		// Tells the uninstall script that no agents are left and nothing is planned.
		input.addLine("amount_of_agents_left_on_server", 0);
		input.addLine("planned", 0);
		input.addLine("instance-admin-mode", "none");
		
		ComponentInstallation componentInstallation = new ComponentInstallation(new ComponentInstallationTypeInsightNetwork(), dbServer); 
		runScript("is-istcp-uninstall", input, setupProcess, componentInstallation, true, false);
		
		// The second script gets fresh input that holds only the folder and the admin mode, and it
		// runs with simulateEnd set to true.
		input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(dbServer.getInstallationFolder());
		input.addLine("instance-admin-mode", "none");
		runScript("is-istcp-uninstall-action-items", input, setupProcess, componentInstallation, true, true);
		
		if(setupProcess.getActionItems().getSize() != 0)
		{
			for(ActionItem actionItem:setupProcess.getActionItems().getItems())
			{
				utilities.actionItemCreate(actionItem);
			}
		}
	}

	private void removeAlertsPoint(DbServer dbServer, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Unix servers skip both uninstall scripts.
		if(dbServer.getOsFlavor().equals(new OsFlavorUnix()))
				return;
		
		SetupProcessDummy setupProcess = new SetupProcessDummy(null);
		ComponentInstallation componentInstallation = new ComponentInstallation(new ComponentInstallationTypeAlertsPoint(), dbServer); 

		ScriptInput input = new ScriptInput();
		// Unlike removeNetwork, one input holding only the server name serves both scripts, and
		// auto input is left at its default.
		input.addLine("server_name", dbServer.getName());
		
		runScript("pu-pupnt-uninstall", input, setupProcess, componentInstallation, true, false);
		runScript("pu-pupnt-uninstall-action-items", input, setupProcess, componentInstallation, true, true);
		
		if(setupProcess.getActionItems().getSize() != 0)
		{
			for(ActionItem actionItem:setupProcess.getActionItems().getItems())
			{
				utilities.actionItemCreate(actionItem);
			}
		}
	}
	
	/**
	 * Builds a script installation for the component's server with messageCode as its code,
	 * applies the stdout format flags and the component, and then invokes it. Any exception from
	 * invoke reaches the caller.
	 */
	private void runScript(String messageCode, ScriptInput input, SetupProcess setupProcess, ComponentInstallation componentInstallation, boolean oldFormant, boolean simulateEnd) throws PssInternalException
	{
		ScriptInstallation script = new ScriptInstallation(setupProcess, messageCode, input, componentInstallation.getServer() );
		script.setOldStdoutFormat(oldFormant, simulateEnd);
		script.setComponentInstallation(componentInstallation);
		script.invoke();
	}

	/**
	 * Reloads the server's installations with false as the load flag and returns true on the first
	 * one whose type code equals InstallationCode.FOCAL.
	 */
	private boolean isFocalExistsOnServer(DbServer dbServer) throws PssInternalException
	{
		DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, false);
		for(DbInstallation installation:dbInstallations)
		{
			if(InstallationCode.FOCAL.equals(installation.getType().getCode()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		// No extra disk space is reported for this step.
		return 0;
	}

}
