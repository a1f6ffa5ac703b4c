/*
 * Deletes one instance record from the main database on the main JVM, without touching files or
 * services on the machine. doWorkOnMainJvm reads the instance name, server and technology, loads
 * the instance, and passes it to removeInstance. That method refuses when minor instances depend
 * on it, backs up the database files, deletes the instance together with installations left with
 * no other instance, and then syncs the server's proxy. The static helpers are reused by
 * DriverRemoveServerFromDb.
 */
package com.sydalia.infra.cli.drivers.install.clean;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.PssFormatter;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Deletes an instance (and optionally also an installation or server) from DB.
 * (without removing actual services\directories etc.)
 * 
 *
 */
public class DriverRemoveInstanceFromDb extends DriverRunThroughMainLocally {

	/**
	 * Filled by getInput from the CLI arguments before any lookup.
	 */
	private DbServer m_server;
	private String m_instance;
	private String m_technology;
	
	/**
	 * Add valid arguments
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument ("server");
		getArguments().addValidArgument ("instance-name");
		getArguments().addValidArgument ("technology");
		// proxy-alias is accepted so the server argument can be resolved through a proxy.
		getArguments().addValidArgument ("proxy-alias");	
	}
	
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {

		getInput();
		DbTechnology dbTech = DbTechnology.loadByCode(m_technology, true);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(m_server, dbTech, m_instance, true, true);
		removeInstance(dbInstance);
	}
	
	/**
	 * Validation runs first so nothing is backed up or deleted when dependents exist; the backup
	 * comes before any deletion and the sync comes last.
	 */
	public static void removeInstance (DbInstance dbInstance) throws PssInternalException {
		validateDependencies (dbInstance);
		
		backup();
		
		deleteInstance (dbInstance, true);
		
		runSync(dbInstance.getServer().getProxy());
	}
	
	protected static void runSync(DbProxy dbProxy) throws PssInternalException {
		SyncProxy.syncToProxyStandard(dbProxy.getId());
	}

	/**
	 * Verify that no other instances depend on the instance we delete
	 */
	private static void validateDependencies (DbInstance dbInstance) throws PssInternalException {
		
		// Only minor dependents are checked; each one is loaded to read its name, technology and
		// server for the error text.
		DbInstanceDependencies dbInstanceDependencies = dbInstance.getDependentMinorInstances();
		DbInstance miniDbInstance;
		String instances = "";
		
		if (dbInstanceDependencies.size() > 0) {
			for (DbInstanceDependency dependency: dbInstanceDependencies) {
				miniDbInstance = dependency.getMinorInstance();
				miniDbInstance.load();
				// One entry per dependent, for example "Name:db1  Technology:T  Server:s1"
				// followed by the delimiter; all of them are listed in a single exception.
				instances += "Name:" + miniDbInstance.getName() + "  " + "Technology:" + miniDbInstance.getTechnology().getCode() + 
					"  " + "Server:" + miniDbInstance.getServer().getName() + PssFormatter.DELIMETER; 
			}
			throw new PssInternalException("Before removing instance " + dbInstance.getName() + " remove instances that depend on it. " +
				PssFormatter.DELIMETER + instances);
		}
	}
	
	
	/**
	 * Delete an instance
	 * @param dbInstance - the instance
	 * @param willAutoDeleteServerOther - true if server deletion of 'other' installation should be automated
	 */
	protected static void deleteInstance (DbInstance dbInstance, boolean willAutoDeleteServerOther) throws PssInternalException {
		
		// Installations are collected during the loop and removed only after the instance itself
		// has been removed.
		LinkedList<DbInstallation> removeInstallations = new LinkedList<>();
		DbInstanceInstallation dbInstanceInstallation;
		DbInstallation dbInstallation;
		
		
		DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
		for (Iterator<DbInstanceInstallation> it = dbInstanceInstallations.iterator(); it.hasNext();) {
			dbInstanceInstallation = it.next();
			
			dbInstallation = dbInstanceInstallation.getInstallation();
			String installationCode = dbInstallation.getType().getCode();
			
			// FOCAL, MAIN, BA and SNMP installations are always kept; a point installation is kept
			// only when a FOCAL installation exists on the same server, and otherwise it is
			// treated like any other.
			if (
				InstallationCode.FOCAL.equals(installationCode) ||
				RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(installationCode) ||
				RegisteredProductInfrastructure.INSTALLATION_BA.equals(installationCode) ||
				RegisteredProductAlertsFocal.TYPE_SNMP.equals(installationCode) ||
				(RegisteredProductAlertsPoint.INSTALLATION_POINT.getCode().equals(installationCode) && isFocalExistsOnServer(dbInstallation.getServer())) 					
			) {
				continue; //ignore 'special' installations
			}
			
			// remove installations whose only instance is the one being deleted
			if (dbInstallation.getInstallationInstances(true).size() == 1)
				removeInstallations.add (dbInstallation);
		}
		
		EntityInstance entityInstance = new EntityInstance (dbInstance);
		// removeInstance passes true here, while removal of a whole server passes false.
		entityInstance.remove (willAutoDeleteServerOther);
		
		for (DbInstallation i: removeInstallations) {
			new EntityInstallation(i).remove(true);
		}
	}
	
	
	/**
	 * Scans every installation on the server and returns false when there are none or none has the
	 * FOCAL code.
	 */
	private static boolean isFocalExistsOnServer  (DbServer dbServer) throws PssInternalException {
		DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, false);
		for (DbInstallation i: dbInstallations) {
			if (InstallationCode.FOCAL.equals(i.getType().getCode()))
				return true;
		}
		return false;
	}
	
	/**
	 * Get input from arguments
	 * @throws PssInternalException 
	 */
	private void getInput() throws PssInternalException {
		
		m_instance = getArguments().getArgument("instance-name", true);
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(false, true);
		m_technology = getArguments().getArgument("technology", true);
	}
	
	/**
	 * Backup the main db files
	 */
	protected static void backup() throws PssInternalException {

		// All three copies share one time string so they form a matching set, for example
		// main.script_<time>; the paths are relative to the working directory.
		String time = new EnhancedTime().getTimeForFileName();
		
		new EnhancedFile("products/i3fp/main/db/main.script").copyToFile("products/i3fp/backup/main.script_" + time);
		new EnhancedFile("products/i3fp/main/db/main.log").copyToFile("products/i3fp/backup/main.log_" + time);
		new EnhancedFile("products/i3fp/main/db/main.data").copyToFile("products/i3fp/backup/main.data_" + time);
	}
	
}
