/*
 * Runs installation-verification checks for i3fp and reports what they find. It walks XML registry
 * files, probes infrastructure database tables for dangling foreign keys, and cross-checks
 * instances, installations, updates and cluster app tiers. runTests makes one pass with the
 * main-thread flag cleared. On the main server it makes a second pass with the flag set and the
 * proxies registry. Every finding goes through printMessage into two shared message lists, and
 * doWork prints the general list and then throws with the detailed one.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class DriverI3fpIvp extends ScriptDriver {

	/**
	 * Name of the optional boolean argument that decides whether the "+FAIL" marker line is
	 * printed; when the argument is absent it counts as true.
	 */
	private static final String PRINT_FAIL = "printfail";

	// general messages shown to the user; printed (after "+FAIL") when errors were found
	private UiMessages m_errorsToUser = new UiMessages();
	// detailed messages; reported in the thrown exception
	private UiMessages m_errorsToLog  = new UiMessages();

	/**
	 * Placeholder names filled into the numbered integrity messages below.
	 */
	private static final String POOL_NAME_PARAMETER         = "pool-name";
	private static final String SERVER_NAME_PARAMETER       = "server-name";
	private static final String INSTALLATION_NAME_PARAMETER = "installation-name";
	private static final String INSTANCE_NAME_PARAMETER     = "instance-name";

	/**
	 * Returning false declares to the base driver that this driver needs no permission check.
	 */
	@Override
	protected boolean isPermissionsCheckRequired()
	{
		return false;
	}

	/**
	 * Likewise declares that no authentication is required for this driver.
	 */
	@Override
	protected boolean isAuthenticationRequired()
	{
		return false;
	}
	
	/**
	 * printMessage fills both lists together, but addIfNotExist collapses duplicates, so the user
	 * list is usually shorter. For example, three corrupted registry files give three detailed
	 * messages but only one general one. The general text is printed before the throw, so it
	 * reaches stdout even though the run then fails.
	 */
	@Override
	public void doWork() throws PssInternalException
	{
		runTests();
		if (m_errorsToUser.size() > 0)
		{
			// With printfail=false the messages are still printed, only without the marker line.
			if (getArguments().getArgumentAsBooleanWithDefault(PRINT_FAIL,  true))
				System.out.println("+FAIL");
			m_errorsToUser.print(System.out);
		}
		if (m_errorsToLog.size() > 0)
			throw new InfraException(null, "errors found" + "\n" + m_errorsToLog.getText(UiLanguage.DEFAULT, false));
	}

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		// Makes printfail an accepted argument in addition to those the superclass registers.
		getArguments().addValidArgument(PRINT_FAIL);
		super.addValidArguments();
	}

	/**
	 * Records one finding as a detailed log message and a general user message. A repeated finding
	 * adds nothing new to either list.
	 */
	private void printMessage(UiMessage detailedMessage, UiMessage messageToGui) throws PssInternalException
	{
		m_errorsToLog.addIfNotExist(detailedMessage);
		
		m_errorsToUser.addIfNotExist(messageToGui);
	}

	/**
	 * The flag is set before each pass because CheckForeignKeyRow reads it back into the detailed
	 * message, so findings from the two passes can be told apart.
	 */
	private void runTests() throws PssInternalException
	{
		// first check if i3fp is up.
		boolean isI3fpUp = new Verifier().isI3fpUp();
		// When i3fp is down nothing is checked and nothing is recorded, so doWork ends without
		// printing FAIL or throwing.
		if (isI3fpUp == false)
		{
			System.out.println("i3fp is down - not checking items");
			return;
		}

		MainThread.setMainThread(false);
		checkRegistry("./products/i3fp/registry"); 
		checkInfraDb();
		
		// The second pass runs only on the main server: it sets the flag, checks the proxies
		// registry tree and repeats every database check.
		if (MainInformation.isMainServer())
		{
			MainThread.setMainThread(true);
			checkRegistry("./products/i3fp/main/registry_proxies");
			checkInfraDb();
		}
	}

	
	/**
	 * Recursive walk: directories are descended entry by entry, and files EnhancedFile does not
	 * see as XML are ignored. Each XML file must parse and must have a root element named after
	 * the file, so x.xml must have root element x.
	 */
	private void checkRegistry(String fileName) throws PssInternalException
	{
		File file = new File(fileName);
		if (file.isDirectory())
		{
			String[] files = file.list();
			for (int i = 0; i < files.length; i++)
			{
				String fullName = fileName + "/" + files[i];
				checkRegistry(fullName);
			}
		}
		else
		{
			EnhancedFile enhancedFile = new EnhancedFile(fileName);
			if (enhancedFile.isXml())
			{
				try
				{
					Element registryContent = new XmlBuilder(fileName).getRoot();
					
					String fileNameWithoutSuffix = enhancedFile.getFileWithoutFolder();
					// Cuts the name at its last ".xml" so it can be compared with the root element
					// name.
					fileNameWithoutSuffix = fileNameWithoutSuffix.substring(0, fileNameWithoutSuffix.lastIndexOf(".xml"));
					if (!registryContent.getName().equals(fileNameWithoutSuffix))
						printRegistryCorruptedMessage(fileName);
				}
				catch (PssInternalException e)
				{
					printRegistryCorruptedMessage(fileName);
				}
			}
		}
	}

	/**
	 * The detailed message names the file and the general one does not, so each bad file adds its
	 * own log line.
	 */
	private void printRegistryCorruptedMessage(String fileName) throws PssInternalException
	{
		UiMessage detailedMessage = new UiMessage(11530, "registry file corrupted detailed");
		detailedMessage.setParameter("file", fileName);

		UiMessage uiMessage = new UiMessage(11576, "registry file corrupted general");
		printMessage(detailedMessage, uiMessage);
	}
	
	private void checkInfraDb() throws PssInternalException
	{
		checkForeignKeys();
		checkDataIntegrity();
	}

	private void checkDataIntegrity() throws PssInternalException
	{
		checkInstancesDataIntegrity();
		checkInstallationDataIntegrity();
		checkUpdatesIntegrity();
		checkUpdatesRequiredIntegrity();
		checkClusterAppTiersIntegrity();
	}

	/**
	 * For each cluster, the union of its instances' app tiers becomes the set that every instance
	 * in that cluster must be connected to.
	 */
	private void checkClusterAppTiersIntegrity() throws PssInternalException
	{
		DbClusters dbClusters = DbClusters.loadAll();
		for (DbCluster dbCluster : dbClusters)
		{
			DbAppTiers clusterAppTiers = getClusterAppTiers(dbCluster);
			checkClusterAppTiers(dbCluster, clusterAppTiers);
		}
	}

	/**
	 * Missing tiers are the cluster set minus the instance's own tiers. For example, instance A
	 * with {t1, t2} and B with {t1} give the cluster set {t1, t2}, so B alone is reported. The
	 * copy keeps clusterAppTiers unchanged for the next instance.
	 */
	private void checkClusterAppTiers(DbCluster dbCluster, DbAppTiers clusterAppTiers) throws PssInternalException
	{
		for (DbInstance dbInstance : dbCluster.getInstances(true))
		{
			DbAppTiers instanceAppTiers = dbInstance.getAppTiers().getApptiers();
			
			DbAppTiers requiredAppTiers = new DbAppTiers();
			requiredAppTiers.addAll(clusterAppTiers);
			requiredAppTiers.removeAll(instanceAppTiers);
			
			if (requiredAppTiers.size() == 0)
				continue;
			
			UiMessage message = new UiMessage(11578, "missing instance-apptier connection for the cluster");
			message.setParameter(INSTANCE_NAME_PARAMETER, dbInstance.getName());
			message.setParameter("cluster-name", dbCluster.getName());
			message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
			printMessage(message, getIntegrityError());
		}
	}

	/**
	 * addIfNotExist keeps the union free of duplicates when several instances share a tier.
	 */
	private DbAppTiers getClusterAppTiers(DbCluster dbCluster) throws PssInternalException
	{
		DbAppTiers appTiers = new DbAppTiers();
		for (DbInstance dbInstance : dbCluster.getInstances(true))
		{
			appTiers.addIfNotExist(dbInstance.getAppTiers().getApptiers());
		}
		return appTiers;
	}

	/**
	 * Same rule as checkUpdatesIntegrity, applied to required updates and reported with type
	 * "Update required".
	 */
	private void checkUpdatesRequiredIntegrity() throws PssInternalException
	{
		DbUpdatesRequired dbUpdates = DbUpdatesRequired.loadAll();
		for (DbUpdateRequired dbUpdate : dbUpdates)
		{
			if (dbUpdate.getServer().getMonitored())
				continue;
			UiMessage message = new UiMessage(11550);
			message.setParameter("update-name", dbUpdate.getNiceDescription());
			message.setParameter("update-type", "Update required");
			message.setParameter(SERVER_NAME_PARAMETER, dbUpdate.getServer().getNiceDescription());
			message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
			printMessage(message, getIntegrityError());
		}
	}

	/**
	 * Each update on a server that is not monitored is reported as an integrity error with type
	 * "Update".
	 */
	private void checkUpdatesIntegrity() throws PssInternalException
	{
		DbUpdates dbUpdates = DbUpdates.loadAll();
		for (DbUpdate dbUpdate : dbUpdates)
		{
			if (dbUpdate.getServer().getMonitored())
				continue;
			UiMessage message = new UiMessage(11550);
			message.setParameter("update-name", dbUpdate.getNiceDescription());
			message.setParameter("update-type", "Update");
			message.setParameter(SERVER_NAME_PARAMETER, dbUpdate.getServer().getNiceDescription());
			message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
			printMessage(message, getIntegrityError());
		}
	}

	private UiMessage getIntegrityError()
	{
		return new UiMessage(11577, "INFRA DB integrity general");
	}

	/**
	 * Each installation faces two separate rules, and both may be reported for it. Its server must
	 * be monitored. If its installation code says it is always connected to an instance, at least
	 * one instance-installation row must exist.
	 */
	private void checkInstallationDataIntegrity() throws PssInternalException
	{
		DbInstallations dbInstallations = DbInstallations.loadAll(false);
		for (DbInstallation dbInstallation : dbInstallations)
		{
			if (!dbInstallation.getServer().getMonitored())
			{
				UiMessage message = new UiMessage(11539);
				message.setParameter(INSTALLATION_NAME_PARAMETER, dbInstallation.getNiceDescription());
				message.setParameter(SERVER_NAME_PARAMETER, dbInstallation.getServer().getNiceDescription());
				message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
				printMessage(message, getIntegrityError());
			}
			if (!dbInstallation.getType().getInstallationCode().isAlwaysConnectedToInstance())
				continue;
			
			DbInstanceInstallations instanceInstallations = DbInstanceInstallations.loadByInstallation(dbInstallation, false);
			if (instanceInstallations.size() == 0)
			{
				UiMessage message = new UiMessage(11538);
				message.setParameter(INSTALLATION_NAME_PARAMETER, dbInstallation.getNiceDescription());
				message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
				printMessage(message, getIntegrityError());
			}
		}
	}

	/**
	 * Each instance on all proxies must be on a monitored server and connected to at least one
	 * installation whose type code is not FOCAL.
	 */
	private void checkInstancesDataIntegrity() throws PssInternalException
	{
		DbInstances dbInstances = DbInstances.loadAllOnAllProxies(false);
		for (DbInstance dbInstance : dbInstances)
		{
			if (!dbInstance.getServer().getMonitored())
			{
				UiMessage message = new UiMessage(11549);
				message.setParameter(INSTANCE_NAME_PARAMETER, dbInstance.getNiceDescription());
				message.setParameter(SERVER_NAME_PARAMETER, dbInstance.getServer().getNiceDescription());
				message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
				printMessage(message, getIntegrityError());
			}

			DbInstanceInstallations instanceInstallations = dbInstance.getInstanceInstallations(false);
			boolean instanceConnected = false;
			// An instance with no installations, or only FOCAL ones, leaves instanceConnected
			// false and is reported below.
			for (DbInstallation dbInstallation : instanceInstallations.getInstallations())
			{
				if (!InstallationCode.FOCAL.equals(dbInstallation.getType().getCode()))
				{
					instanceConnected = true;
					break;
				}
			}
			
			if (!instanceConnected)
			{
				UiMessage message = new UiMessage(11537);
				message.setParameter(INSTANCE_NAME_PARAMETER, dbInstance.getNiceDescription());
				message.setParameter(POOL_NAME_PARAMETER, I3DbQuery.getPoolName());
				printMessage(message, getIntegrityError());
			}
		}
	}

	/**
	 * Each call names a child table, its key column, its deleted-flag column and the column that
	 * identifies offending rows. It then names the parent table with its id and deleted-flag
	 * columns.
	 */
	private void checkForeignKeys() throws PssInternalException
	{
		// check Instance
		CheckForeignKey("PS_INCE_INSTANCE", "INCE_INSM_ID", "INCE_DELETED",
						"INCE_ID",
						"PS_INSM_SERVER_MACHINE", "INSM_ID", "INSM_DELETED");
		// check Installation
		CheckForeignKey("PS_INLL_INSTALLATION", "INLL_INSM_ID", "INLL_DELETED",
						"INLL_ID",
						"PS_INSM_SERVER_MACHINE", "INSM_ID", "INSM_DELETED");
		// check Update - SM
		CheckForeignKey("PS_INUI_UPDATE", "INUI_INSM_ID", "INUI_DELETED",
				        "INUI_CODE",
				        "PS_INSM_SERVER_MACHINE", "INSM_ID", "INSM_DELETED");
		CheckForeignKey("PS_INUI_UPDATE", "INUI_INSM_ID", "INUI_DELETED",
				        "INUI_CODE",
				        "PS_INSM_SERVER_MACHINE", "INSM_ID", "INSM_DELETED");
		// check Instance Connection - Installation
		CheckForeignKey("PS_INIC_INST_CONNECTION", "INIC_INLL_ID", "INIC_DELETED",
				        "INIC_INLL_ID",
				        "PS_INLL_INSTALLATION", "INLL_ID", "INLL_DELETED");
		// check Instance Connection - Instance
		CheckForeignKey("PS_INIC_INST_CONNECTION", "INIC_INCE_ID", "INIC_DELETED",
				        "INIC_INCE_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Instance Apptier - Instance
		CheckForeignKey("PS_INII_INSTANCE_APPTIER", "INII_INCE_ID", "INII_DELETED",
				        "INII_INCE_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Instance Apptier - Apptier
		CheckForeignKey("PS_INII_INSTANCE_APPTIER", "INII_INAP_ID", "INII_DELETED",
				        "INII_INAP_ID",
				        "PS_INAP_APP_TIER", "INAP_ID", "INAP_DELETED");
		// check Apptier - Environment
		CheckForeignKey("PS_INAP_APP_TIER", "INAP_INEN_ID", "INAP_DELETED",
				        "INAP_ID",
				        "PS_INEN_ENVIRONMENT", "INEN_ID", "INEN_DELETED");
		// check Instance Dependency - major Instance
		CheckForeignKey("PS_INID_INSTANCE_DEPENDENCY", "INID_MAJOR_INCE_ID", "INID_DELETED",
				        "INID_MAJOR_INCE_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Instance Dependency - minor Instance
		CheckForeignKey("PS_INID_INSTANCE_DEPENDENCY", "INID_MINOR_INCE_ID", "INID_DELETED",
				        "INID_MINOR_INCE_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check SLA Avl Defs
		CheckForeignKey("PS_INVD_SLA_AVL_DEFS", "INVD_INCE_ID", "INVD_DELETED",
				        "INVD_INCE_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Downtime rules
		CheckForeignKey("PS_INDR_DOWNTIME_RULES", "INDR_INCE_ID", "INDR_DELETED",
				        "INDR_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Downtime calendar
		CheckForeignKey("PS_INDC_DOWNTIME_CALENDAR", "INDC_INCE_ID", "INDC_DELETED",
				        "INDC_INDR_ID",
				        "PS_INCE_INSTANCE", "INCE_ID", "INCE_DELETED");
		// check Cluster server - Cluster
		CheckForeignKey("PS_INCS_CLUSTER_SERVER", "INCS_INCL_ID", "INCS_DELETED",
				        "INCS_INCL_ID",
				        "PS_INCL_CLUSTER", "INCL_ID", "INCL_DELETED");
		// check Cluster server - SM
		CheckForeignKey("PS_INCS_CLUSTER_SERVER", "INCS_INSM_ID", "INCS_DELETED",
				        "INCS_INSM_ID",
				        "PS_INSM_SERVER_MACHINE", "INSM_ID", "INSM_DELETED");
	}

	/**
	 * Passes the table and column names as named parameters to the predefined CheckForeignKey
	 * query in in_cli2_predefined_queries.xml, and hands each returned row to CheckForeignKeyRow.
	 */
	private void CheckForeignKey(String table, String tableColumnKey, String tableColumnDeleted,
			                     String tableColumnId,
			                     String keyTable, String keyIdColumn, String keyDeletedColumn) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("table", table);
		queryParameters.setParameter("table_key_column",     tableColumnKey);
		queryParameters.setParameter("table_deleted_column", tableColumnDeleted);
		queryParameters.setParameter("table_id_column",      tableColumnId);
		queryParameters.setParameter("key_table", keyTable);
		queryParameters.setParameter("key_id_column",       keyIdColumn);
		queryParameters.setParameter("key_deleted_column",  keyDeletedColumn);

		I3DbResultSetQuery query = new I3DbResultSetQuery("CheckForeignKey", "in_cli2_predefined_queries.xml", queryParameters, null);
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
				CheckForeignKeyRow(table, keyTable, row);
		}
		finally
		{
			// Freed in finally so the query is released even when handling a row throws.
			query.free();
		}
	}

	/**
	 * Only rows whose KEY value is a database null are reported. The row's ID value, the table
	 * pair and the current main-thread flag go into the detailed message.
	 */
	private void CheckForeignKeyRow(String table, String keyTable, HashMap<String, String> row) throws PssInternalException
	{
		if (!(new DbField(row.get("KEY")).isDbNull()))
			return;

		UiMessage messageToGui  = new UiMessage(11532, "INFRA DB corrupted general");
		UiMessage detailedMessage = new UiMessage(11531, "INFRA DB corrupted with details");
		
		detailedMessage.setParameter("main", MainThread.isMainThread());
		detailedMessage.setParameter("table", table);
		detailedMessage.setParameter("key", keyTable);
		detailedMessage.setParameter("id", new DbField(row.get("ID")).getString());
		printMessage(detailedMessage, messageToGui);
	}

}
