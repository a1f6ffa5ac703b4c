/*
 * Removes a whole server record with its instances and installations, and requires full-control
 * administration permission. doWorkOnMainJvm reads the server and the force flag; unless force is
 * true it checks every installation and instance and throws a single exception listing all problem
 * items. It then backs up the database, deletes every instance and the remaining installations,
 * removes the server, and syncs the proxy read before deletion.
 */
package com.sydalia.infra.cli.drivers.install.clean;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Remove a server from db.
 * Optionally handle instances and installations.
 * Usually an administrative function since you shouldn't randomly remove servers
 * 
 *
 */
public class DriverRemoveServerFromDb extends DriverRemoveInstanceFromDb {

	/**
	 * Separate from the parent's private field of the same name; set by getInput.
	 */
	private DbServer m_server;
	private boolean m_force;
	
	/**
	 * Add valid arguments
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("force");
	}
	
	/**
	 * Get input from arguments
	 * 
	 */
	private void getInput() throws PssInternalException {
		
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(false, true);
		// Without the force argument the flag is false, so the safety check runs.
		m_force = getArguments().getArgumentAsBooleanWithDefault("force", false);
	}
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_FULL_CONTROL;
	}
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		
		getInput();
		
		// force skips only the safety check; the backup still runs.
		if (!m_force) {
			verifyServerSafeForRemoval();
		}
		
		backup();
		removeServer(m_server);
	}
	
	
	public static void removeServer(DbServer dbServer) throws PssInternalException {
		
		// The proxy is read before the server record is deleted, because runSync needs it
		// afterwards.
		DbProxy dbProxy = dbServer.getProxy();
		
		// Three phases: 1. remove instances 2. remove installations 3. remove server
		removeServerInstances(dbServer);
		removeServerInstallations(dbServer);
		new EntityServer (dbServer).remove(true, true);
		
		runSync(dbProxy);	
	}
	
	
	/**
	 * Messages from every installation and instance are joined first, so a single exception
	 * reports all problems; an empty result means the server may be removed.
	 */
	private void verifyServerSafeForRemoval() throws PssInternalException {
		
		String nonSafeItems = "";
		
		for (DbInstallation dbInstallation : m_server.getInstallations(true)) {
			nonSafeItems += verifyInstallationSafeForRemoval(dbInstallation);
		}
		
		for (DbInstance dbInstance : m_server.getInstances(true)) {
			nonSafeItems += verifyInstanceSafeForRemoval(dbInstance);
		}
		
		// nothing unsafe was found
		if (new EnhancedString(nonSafeItems).isEmptyOrNull())
			return;
		
		// not safe
		InfraException e = new InfraException(null, "Server " + m_server.getName() + " contains elements " +
				"whose removal might corrupt your installation.\nIn case you are sure you want to remove " + 
				"this server anyway rerun the CLI, and use argument '-" + "force" + " true'.\n" + 
				"problematic items are listed below:\n" +
				nonSafeItems);
		throw e;
	}
	
	
	private String verifyInstanceSafeForRemoval(DbInstance dbInstance) throws PssInternalException {
		
		String result = "";
		
		// Both major and minor dependents are checked; each one on another server adds a line to
		// the report.
		for (DbInstance depend : dbInstance.getDependentMajorInstances().getMajorInstances()) {
			result += verifyDependInstanceSafeForRemoval(depend);
		}
		
		for (DbInstance depend : dbInstance.getDependentMinorInstances().getMinorInstances()) {
			result += verifyDependInstanceSafeForRemoval(depend);
		}
		return result;
	}
	
	private String verifyDependInstanceSafeForRemoval(DbInstance depend) throws PssInternalException {
		
		// A dependent on the same server is removed together with the server, so it adds no text.
		if (depend.getServer().equals(m_server)) {
			// legal instance sits on same server
			return ""; 
		}
		
		String result =
				depend.getTechnology().getTechnologyCode().getResourceTextSafe() + " " + depend.getName() + 
				" on server " + depend.getServer().getName() + " has dependencies with instance on " + m_server.getName() + "\n";
		
		return result;
	}
	
	private String verifyInstallationSafeForRemoval(DbInstallation dbInstallation) throws PssInternalException {
		
		String result = "";
		
		InstallationCode installationCode = dbInstallation.getType().getInstallationCode();
		// FOCAL and client collector installations are always reported as framework installations;
		// for any other, each of its instances on another server is reported, so an installation
		// with instances on this server and on server B yields one line for the B instance.
		if (!installationCode.equals(InstallationCode.FOCAL) &&
			!installationCode.equals(RegisteredProductWeb.INSTALLATION_CLIENT_COLLECTOR)) {
			
			for (DbInstance dbInstance : dbInstallation.getInstallationInstances(true).getInstances()) {
				if (dbInstance.getServer().equals(m_server))
					continue;
				
				result +=
						dbInstance.getTechnology().getTechnologyCode().getResourceTextSafe() + " " + dbInstance.getName() + 
						" on server " + dbInstance.getServer().getName() + " is connected to " +
						dbInstallation.getNiceDescription() +
						" installation\n";
			}
		}
		else {
			result +=
					dbInstallation.getProduct().getProductCode().getResourceTextSafe() + " " + 
					dbInstallation.getType().getInstallationCode().getResourceTextSafe() + " is framework installation\n";
		}
		
		return result;
	}
	
	
	private static void removeServerInstances(DbServer dbServer) throws PssInternalException {
		// Each instance is deleted with false, so server deletion of 'other' installations is not
		// automated during this phase.
		DbInstances dbInstances = DbInstances.loadByServer(dbServer, true);
		
		for (DbInstance dbInstance : dbInstances) {
			deleteInstance(dbInstance, false);
		}
	}	
	
	
	/*
	 * Remove all installations on the server
	 */
	private static void removeServerInstallations(DbServer dbServer) throws PssInternalException {
		
		DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, true);
		
		for (DbInstallation dbInstallation : dbInstallations) {
			deleteInstallation(dbInstallation);
		}
	}
	
	
	private static void deleteInstallation(DbInstallation dbInstallation) throws PssInternalException {
		// Removal is always called with true for every installation that is left on the server.
		EntityInstallation entityInstallation = new EntityInstallation(dbInstallation);
		entityInstallation.remove(true);
	}	
}
