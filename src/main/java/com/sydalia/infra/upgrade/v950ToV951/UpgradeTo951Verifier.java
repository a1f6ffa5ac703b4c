/*
 * Runs pre-upgrade sanity checks, either standalone from main in verifier mode or from an upgrade
 * process with verifier mode off. sanityChecks runs a fixed sequence of checks, and each one
 * reports through sanityError, which appends a message to m_allErrors and clears m_allowUpgrade
 * when the problem blocks the upgrade. Registry and database findings first build up in their own
 * strings and are then reported as one blocking error each. The database checks also delete
 * orphaned rows as they go. With verifier mode off, any recorded message throws InfraException.
 * With it on, more checks run and printResult writes COMPLETE_INDICATION only when nothing
 * blocked.
 */
package com.sydalia.infra.upgrade.v950ToV951;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeI3fp;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.PwDbFreeQuery;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.os.OsProcessByInsight;
import com.sydalia.shared.util.os.OsProcessesByInsight;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.jdom.Element;

/**
 * Instance state is filled by the check methods and read by printResult or sanityChecks, so one
 * instance serves one run.
 */
public class UpgradeTo951Verifier
{
	/**
	 * Set to true at the start of doWork and cleared only by a blocking sanityError. Non-blocking
	 * warnings leave it true.
	 */
	private boolean m_allowUpgrade ;
	/**
	 * True means console output, the four extra checks in sanityChecks, and reporting instead of
	 * throwing.
	 */
	private boolean m_verifierMode;
	/**
	 * Each message ends with a newline. An empty string means no check recorded anything, and both
	 * printResult and sanityChecks test for exactly that.
	 */
	private String m_allErrors = "";
	/**
	 * Filled by the recursive checkRegistry(String). Any content becomes a single blocking error
	 * in checkRegistry().
	 */
	private String m_registryCorruption = "";
	/**
	 * Filled only by report-only database checks. Any content becomes a single blocking error at
	 * the end of checkDb.
	 */
	private String m_dbCorruption = "";
	/**
	 * Relative to the working directory. doWork deletes it before the checks and printResult
	 * recreates it with timestamp data only when no blocking error was recorded.
	 */
	public static final String COMPLETE_INDICATION = "./infra/verifer_951.ind";
	/**
	 * Static, so it is shared by every instance in the JVM. The set keeps one entry per update id
	 * even if several patch rules ask for the same id.
	 */
	private static HashSet<String> m_updates = new HashSet<>();
	
	
	/**
	 * Standalone entry point. It always runs in verifier mode and ends the JVM through doWork.
	 */
	public static void main(String[] args)
	{
		new UpgradeTo951Verifier(true).doWork();
	}

	public UpgradeTo951Verifier(boolean verifierMode)
	{
		m_verifierMode = verifierMode;
	}
	
	/**
	 * The stale indicator is deleted before any check, so a run that throws midway cannot leave an
	 * earlier success marker in place. The exit status is 0 on both paths, so the indicator file,
	 * not the exit code, records whether the upgrade may go ahead.
	 */
	private void doWork() {
		try
		{
			m_allowUpgrade = true;
			new File(COMPLETE_INDICATION).delete();
			MainThread.setMainThread(true);
			sanityChecks();
			printResult();
		} 
		catch (PssInternalException e)
		{
			// A PssInternalException from any check stops the remaining checks and printResult, so
			// no indicator is written and no verdict is printed.
			System.out.println("\n\n" + getClass().getSimpleName() + 
					" failed to complete, contact Customer Support with the following error description:\n");
			PssInternalException.printMessageStackTrace(e, System.out);
		}
		System.exit(0);
	}
	
	/**
	 * Prints recommended updates first, then a separator and the verdict. The indicator depends on
	 * m_allowUpgrade, but the verdict depends on m_allErrors. A run with only warnings therefore
	 * writes the indicator and still prints "not ready".
	 */
	private void printResult() throws PssInternalException 
	{
		if (m_updates.size() > 0)
		{
			String patches = new EnhancedSet<String>(m_updates).toNiceString("\n");
			logProgress("\n" +
					"Updates recommended after upgrade:\n" +
					"====================================\n" +
					patches);
		}
		
		logProgress("\n================================\n");
		if(m_allowUpgrade)
		{
			// Reached only when no sanityError call had blockUpgrade true.
			new EnhancedFile(COMPLETE_INDICATION).createWithTimestampData();
		}
		
		if (m_allErrors.equals("")) {
			logProgress("Your environment is ready to be upgraded.\n");
		}
		else
		{
			logProgress(m_allErrors);
			logProgress("Your environment is not ready to be upgraded.\n" +
	        		"Fix the problems, and rerun the verifier.");
		}
	}

	
	/**
	 * The common checks run in both modes. checkRegistry and checkDb come first, and checkDb
	 * deletes orphaned rows before later checks read the database. Every sanityError call in the
	 * common checks blocks the upgrade, so with verifier mode off any recorded message ends in
	 * InfraException 11100, with all messages carried in its "details" parameter.
	 */
	public void sanityChecks() throws PssInternalException 
	{
		checkRegistry();
		checkDb();
		checkDiskSpace();
		checkPwConnectionPool();
		checkOracleTablespaceFolder();
		checkSqlEnterprise();
		checkAllFrameworkAgentsOnTheServer();
		checkPendingActionItems();
		checkProxyRelay();
		checkEdition();

		if(m_verifierMode)
		{
			// Verifier-only checks: checkPatches reports updates, and the other three report
			// non-blocking warnings.
			checkListenersAndSpace();
			checkOracleConnectionPools();
			checkAntiVirus();
			checkPatches();
		}
		else if(!m_allErrors.equals(""))
		{
			InfraException e = new InfraException(11100,
					"Unable to start the upgrade process");
			e.setParameter("details",m_allErrors);
			throw e;
		}
		else
		{
			logProgress("Sanity check OK");
		}
	}
	
	/**
	 * The main server is skipped because checkDiskSpace already tests its space against a larger
	 * threshold. For every other server, a listener that is down gives a warning and the
	 * free-space query for that server is skipped. Otherwise that server needs at least 1 GB free.
	 */
	private void checkListenersAndSpace() throws PssInternalException 
	{
		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		for (DbServer server:DbServers.loadAll(true, false))
		{
			if(server.equals(main)) continue;
			if (!new CommunicationVerifier().isListenerUp(server.getFullName(), server.getPort()))
			{
				sanityError(false, "The Listener on server " + server.getName() + 
						" is down. If the server is no longer available, " +
						"uninstall it using the Installer before starting the upgrade.");
				continue;
			}
			FilesHandler handler = new FilesHandler(server);
			long freeSpace = handler.freeSpaceBytes(".");
			// 1024 * 1024 * 1024 = 1,073,741,824 bytes. Exactly this amount passes, because only a
			// smaller value is reported.
			long required = 1024L * 1024 * 1024;
			if(freeSpace < required)
			{
				sanityError(false,
						"Server " + server.getName() + " free space is " +
						 UiByteSize.getText(freeSpace) +
						", required free space is " +
						UiByteSize.getText(required));
			}
		}
	}

	/**
	 * Only Oracle instances registered under the proxy of the local database server from
	 * SiteConfigParms are tested, one pool at a time.
	 */
	private void checkOracleConnectionPools() throws PssInternalException 
	{
		
		SiteConfigParms siteParms = new SiteConfigParms();
		DbProxy proxy = siteParms.getLocalDbServer().getProxy();
		for (DbInstance instance:DbInstances.loadByTechnology(
				proxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, false))
		{
			checkOracleConnectionPool(instance);
		}
	}

	private void checkOracleConnectionPool(DbInstance instance) throws PssInternalException 
	{
		logProgress("Checking connection to oracle instance " + instance.getNiceDescription());
		ConnectionManager manager = ConnectionManager.getInstance();
		// The pool key is "<instance name>-<server name>". For example, instance ORCL on server
		// db1 gives "ORCL-db1".
		String pool = instance.getName() + "-" + instance.getServer().getName();
		try
		{
			// Takes a connection and returns it at once. Any exception, including one for an
			// unknown pool, becomes a non-blocking warning that includes its message.
			manager.freeConnection(manager.getConnection(pool));
		}
		catch(Exception e)
		{
			sanityError(false,"Unable to connect to oracle instance " + instance.getName() + " on server " 
					+ instance.getServer().getName() + ". If the instance is no longer available, "
							+ "uninstall it using the Installer before starting the upgrade. "
							+ "Connection Error is " + e.getMessage());
		}
	
	}

	/**
	 * Runs only for an Oracle main proxy. If the database server in the registry is the main
	 * installed server, the folder is checked on the local filesystem. Otherwise the database is
	 * asked where the small tablespace file lives.
	 */
	private void checkOracleTablespaceFolder() throws PssInternalException 
	{
		DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		if(!new ProxyConfiguration(main).isOracleEnvironment())
		{
			// not relevant for SQL
			return;
		}
		
		String registryPath = "/registry/products/pw/focalpoint/database/";
		String folderInRegistry = QuickRegistry.getValue(registryPath + "tableSpaceFolder", main);
		String databaseServer = QuickRegistry.getValue(registryPath + "db_server", main);
		DbServer i3fpServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		if(databaseServer.equals(i3fpServer.getName()))
		{
			checkOracleTablespaceFolderLocally(folderInRegistry);
		}
		else
		{
			checkOracleTablespaceFolderUsingQuery(main, registryPath, folderInRegistry);
		}
		
	}

	private void checkOracleTablespaceFolderLocally(String folderInRegistry) throws PssInternalException 
	{
		// A missing folder blocks the upgrade.
		if(new File(folderInRegistry).exists()) return;
		sanityError(true, "Tablespaces folder " + folderInRegistry + 
				" does not exist. In case you have manually moved the tablespaces" + 
				" to another folder, update the Precise registry with the new location");
	}

	/**
	 * Only the first row of dba_data_files is used. With no row, an InfraException aborts the
	 * whole run instead of recording a sanity error. The query is freed on both paths before the
	 * paths are compared.
	 */
	private void checkOracleTablespaceFolderUsingQuery(DbProxy main,
			String registryPath, String folderInRegistry)
			throws PssInternalException {
		
		String smallTablespace = QuickRegistry.getValue(registryPath + "tab_small_tbs_name", main);
		String sql = "SELECT file_name as NAME FROM dba_data_files where tablespace_name = " +
				"'" + smallTablespace + "' ";
		PwDbFreeQuery query = new PwDbFreeQuery(sql);
		Parameters row = query.getNextRow();

		if(row == null)
		{
			query.free();
			throw new InfraException(null,"unable to find tablespace, SQL run is:\n" + sql);
		}
		String filePath = row.getParameterValue("NAME",true);
		query.free();
		// getDirectory keeps only the folder part of the data file path, so it can be compared
		// with the registry folder.
		String usedFolder = new EnhancedFile(filePath).getDirectory();
		// Both sides go through the same getStandardName(false, false) call before the
		// case-insensitive comparison, so they are compared in one form.
		usedFolder = new EnhancedFile(usedFolder).getStandardName(false, false);
		folderInRegistry = new EnhancedFile(folderInRegistry).getStandardName(false, false);
		if(usedFolder.equalsIgnoreCase(folderInRegistry)) return;
		sanityError(true, "Tablespaces folder " + folderInRegistry +
				" is different than the once used " + usedFolder +
				" . In case you have manually moved the tablespaces" +
				" to another folder, update the Precise registry with the new location");
		
	}

	/**
	 * Proxies that host the main installation are skipped. Any other proxy with relay-to-main set
	 * blocks the upgrade, and each such proxy gets its own message.
	 */
	private void checkProxyRelay() throws PssInternalException 
	{
		for(DbProxy proxy:DbProxies.loadAll(false))
		{
			if(RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(proxy)) continue;
			
			if(proxy.getRelayToMain())
			{
				sanityError(true, "The following node was detected as using the Proxy relay to the FocalPoint: " + proxy.getAlias() +
						". During the upgrade, open the firewall and clear the 'Proxy relay to the FocalPoint' check box, " +
						"or disconnect the node and upgrade it separately.");
			}
		}
	}

	/**
	 * When the registry value is absent, the check passes. When it is present, the decrypted value
	 * must equal "enterprise" exactly, with matching case. Any other value blocks the upgrade.
	 */
	private void checkEdition() throws PssInternalException 
	{
		String encrypted = QuickRegistry.getValueWithDefault(
				"/registry/products/infrastructure/installer/settings/edition-password", null);
		if(encrypted == null)
			return;
		String value = new I3Encrypt().decrypt(encrypted);
		if(value.equals("enterprise")) return;
		sanityError(true,"Upgrade is block for this edition. Contact Precise Customer Support in order to upgrade your edition to Enterprise Edition first.");
		
	}

	/**
	 * Runs only on SQL Server. A true result from isUsedPartition on the "pw" pool passes the
	 * check, and a false result falls through to the blocking error.
	 */
	private void checkSqlEnterprise() throws PssInternalException 
	{
		DbProxy proxy = new SiteConfigParms().getLocalDbServer().getProxy();
		if(!new ProxyConfiguration(proxy).isSqlServerEnvironment()) return;
		
		DBUtility dbUtill;
		dbUtill = DBUtility.handlerFactory("mssql");
		Connection connection = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			try
			{
				if(dbUtill.isUsedPartition(connection)) return;
			}
			finally
			{
				// The finally block returns the connection even on the early return inside the
				// inner try.
				ConnectionManager.getInstance().freeConnection(connection);
			}
		} 
		catch (Exception e)
		{
			// A failure while checking or freeing aborts the whole run instead of being recorded
			// as a sanity error.
			throw new InfraException(e,"unable to check partition");
		}
		
		sanityError(true,"Upgrade is enabled only for PMDB on SQL Server Enterprise Edition.");
	}
	
	/**
	 * Collects every server that holds an installation of the focal type for its product. Each
	 * server is then required to host all four focal components.
	 */
	private void checkAllFrameworkAgentsOnTheServer() throws PssInternalException 
	{
		ComponentInstallationTypeI3fp type = RegisteredProductInfrastructure.TYPE_FOCAL;
		DbServers dbServers = DbInstallations.loadByTypeGlobal(type.getInstallationCode(),false).
    			filterByProduct(type.getProductCode()).getServers();
		for(DbServer dbServer:dbServers)
		{
			checkAllFocalOnServer(dbServer);
		}
		
	}

	private void checkAllFocalOnServer(DbServer dbServer) throws PssInternalException 
	{
		// Built once and prefixed per product. For example, a server db1 with alias p1 gives
		// "Alerts Focalpoint must be installed on the server db1(p1). ...". Each missing component
		// adds its own blocking error.
		String message = " Focalpoint must be installed on the server " + dbServer.getName() + "(" +
				dbServer.getProxy().getAlias() + ")" + ". Move the FocalPoint to the server and rerun the upgrade process.";
		if(!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbServer,false))
		{
			sanityError(true,"PMDB" + message);
		}
		if(!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbServer,false))
		{
			sanityError(true,"Alerts" + message);
		}
		if(!RegisteredProductForesight.TYPE_FOCAL.isInstalled(dbServer,false))
		{
			sanityError(true,"Foresight" + message);
		}
		if(!RegisteredProductInsight.TYPE_FOCAL.isInstalled(dbServer,false))
		{
			sanityError(true,"Insight" + message);
		}
		
	}

	private void checkPatches() throws PssInternalException
	{
		logProgress("Checking required updates");
		// Patch rules come from the UpgradeTo951Verifier.xml resource. Each <patch> child is one
		// rule.
		Element root = new XmlBuilder("UpgradeTo951Verifier.xml").getRoot();
		for(Element patch:XmlUtility.getChildren(root, "patch"))
		{
			checkPatch(patch);
		}
		
	}

	/**
	 * With no new-patch, an installed old-patch only gives a warning. With a new-patch and no
	 * product, the rule is unconditional when old-patch is also absent and depends on old-patch
	 * being installed otherwise. When existing-product is given, only that product matters and
	 * old-patch is ignored. For example, new-patch="N" with existing-product="X" requires N
	 * whenever X is installed.
	 */
	private void checkPatch(Element patch) throws PssInternalException 
	{
		String newId;
		String product, existingId, before;
		newId = patch.getAttributeValue("new-patch");
		product = patch.getAttributeValue("existing-product");
		existingId = patch.getAttributeValue("old-patch");
		before = patch.getAttributeValue("required-before-upgrade");
		if(newId == null || newId.length() == 0)
		{
			// existing update only, it is not fixed in the new version
			if (isUpdateInstalled(existingId))
			{
				sanityError(false, "Update " + existingId + " is not fixed in the new version. " +
						"Contact Customer Support before starting the upgrade process.");
			}
		}
		else
		{
			if(product == null && existingId == null)
			{
				addUpdateRequired(before,newId);
			}
			else if(product == null)
			{
				if(isUpdateInstalled(existingId))
				{
					addUpdateRequired(before,newId);
				}
			}
			else
			{
				if(isProductInstalled(product))
				{
					addUpdateRequired(before,newId);
				}
			}
		}
		
		
	}

	/**
	 * A required-before-upgrade value of "true", in any case, makes the update a blocking error.
	 * Any other value, including a missing attribute, adds the id to m_updates for the
	 * post-upgrade list.
	 */
	private void addUpdateRequired(String before, String id)
			throws PssInternalException {
		if(before != null && before.equalsIgnoreCase("true"))
		{
			sanityError(true, "Update " + id + " should be installed before starting the upgrade process.");
		}
		else
		{
			m_updates.add(id);
		}
	}

	/**
	 * Counts rows not flagged deleted ('F') with this update code. One or more rows means
	 * installed.
	 */
	private boolean isUpdateInstalled(String update) throws PssInternalException
	{
		String sql = "from MN_INUI_UPDATE where INUI_DELETED = 'F' and INUI_CODE='" + update + "'";
		return existsByQuery(sql);
	}
	
	/**
	 * Same counting rule as isUpdateInstalled, against installations of the given product code.
	 */
	private static boolean isProductInstalled(String product) throws PssInternalException
	{
		String sql = "from MN_INLL_INSTALLATION where INLL_DELETED = 'F' and INLL_INPR_CODE='" + product + "'";
		return existsByQuery(sql);
	}

	/**
	 * Lower-cases each non-empty command line and stops at the first process that contains one of
	 * the fixed substrings. A match gives only a non-blocking warning.
	 */
	private void checkAntiVirus() throws PssInternalException 
	{
		logProgress("Checking antivirus");
		boolean found = false;
		OsProcessesByInsight processes = new OsProcessesByInsight();
		for(OsProcessByInsight process:processes.getProcesses().values())
		{
			String commandLine = process.getCommandLine();
			if(new EnhancedString(commandLine).isEmptyOrNull()) continue;
			commandLine = EnhancedString.lower(commandLine);
			if (commandLine.contains("avgemc") || 
					commandLine.contains("avgw") || 
					commandLine.contains("avgamsvr") ||
					commandLine.contains("mcshield") ||
					commandLine.contains("mcvsescn"))
			{
				found = true;
				break;
			}
		}
		if(!found) return;
		sanityError(false,"Antivirus software has been detected on the current server. " +
				"You may encounter locked file errors and a slow file transfer rates. " +
				"It is recommended to stop the antivirus software for the duration of the upgrade process.");
	}
	
	/**
	 * Scans both registry roots recursively. All findings are joined into one blocking error.
	 */
	private void checkRegistry() throws PssInternalException 
	{
		checkRegistry("./products/i3fp/registry");
		checkRegistry("./products/i3fp/main/registry_proxies");
		if(m_registryCorruption.equals("")) return;
		sanityError(true, "Some of the Precise registry files are corrupted. Generate support " +
				"files and contact Precise Technical Support. Corrupt file(s): (" + m_registryCorruption + ")");
	}

	/**
	 * The single sink for check results. blockUpgrade only ever clears m_allowUpgrade and never
	 * sets it back.
	 */
	private void sanityError(boolean blockUpgrade,String message) throws PssInternalException 
	{
		if(blockUpgrade)
		{
			m_allowUpgrade = false;
		}
		m_allErrors += message + "\n";
	}
	
 	
 	private void checkPendingActionItems() throws PssInternalException
 	{
 		// Even one pending action item blocks the upgrade.
 		if(ActionItems.getPendingItems().getSize() == 0) return;
 		sanityError(true,"Pending action items have been detected in your installation. " +
 				"Complete all pending action items before starting the upgrade process.");
 	}
	
	/**
	 * An indicator file makes the check pass without measuring anything. Otherwise, free space
	 * under the main server's installation folder is measured in kilobytes.
	 */
	private void checkDiskSpace() throws PssInternalException 
	{
		if(new File("./products/i3fp/update/commit/skip_verifier_disk_space_check.ind").exists())
		{
			logProgress("Skipping disk space check");
			return;
		}
		DbServer server = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		FilesHandler files = new FilesHandler(server);
		long space  = files.freeSpaceKilobytes(server.getInstallationFolder());
		// 3 * 1024 * 1024 = 3,145,728 KB, which is 3 GB. Free space must be strictly greater, so
		// exactly 3 GB still blocks.
		final long _3GB = 3 * 1024 * 1024;
		if(space > _3GB) return;
		sanityError(true, "There is insufficient disk space to continue with the upgrade process. Required disk space: 3GB. " +
				"Free some disk space on your Precise FocalPoint server and continue with the upgrade process.");
	}
	
	/**
	 * Without the focal component on the main proxy, the upgrade is blocked and the connection
	 * test is skipped. A failed "pw" connection also blocks, but the exception text is not
	 * included in the message.
	 */
	private void checkPwConnectionPool() throws PssInternalException 
	{
		DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy))
		{
			sanityError(true, "The PMDB must be installed. Install all framework agents and continue with the upgrade process");
			return;
		}
		logProgress("Performing PMDB connection check");
		ConnectionManager manager = ConnectionManager.getInstance();
		try
		{
			manager.freeConnection(manager.getConnection("pw"));
		}
		catch(Exception e)
		{
			sanityError(true, "Unable to connect to the PMDB database." +
					" Verify that the PMDB and its Listener are up and running.");
		}
	}
	
	/**
	 * The order matters. The delete steps run before the report-only checks that depend on them.
	 * Tiers without an environment lose their instance-tier rows before checkDbInstanceAppTier
	 * runs, and installations without a server are removed before their connections are cleaned.
	 * checkInstanceWithoutInstallation runs last, so it sees every earlier deletion. These steps
	 * change the database in both modes.
	 */
	private void checkDb() throws PssInternalException 
	{
		// Any check here needs to call DB corruption, and brake the upgrade if needed. (No warnings here).
		checkDbAppTierEnvironment();
		checkDbInstanceAppTier();
		checkDbInstanceServer();
		checkDbInstallationServer();
		checkDbInicInstance();
		checkDbInicInstallation();
		checkDbInidMinor();
		checkDbInidMajor();
		checkDbInstanceSla();
		checkDbDowntime();
		updateEmptyInstances();
		checkInstanceWithoutInstallation();
		if(m_dbCorruption.equals("")) return;
		sanityError(true,"The Main database of your Precise installation is corrupt, Generate support" +
				" files and contact Precise Customer Support. Problems detected: (" + m_dbCorruption + ")");
	}
	
	

	/**
	 * Renames instances whose name is an empty string to 'EMPTY' and stamps their update time.
	 */
	private void updateEmptyInstances() throws PssInternalException
	{
		logProgress("update empty instances");
		String sql = "update MN_INCE_INSTANCE set INCE_NAME = 'EMPTY'," +
				" INCE_UPDATE_TIME = {pss getdate(i3constant)} " +
				"where INCE_NAME = ''";
		runDmlQuery(sql);
	}

	/**
	 * Returns the root element name of a readable .xml file and null for anything else. For a
	 * directory, it compares the root names returned by its direct children. Subdirectories return
	 * null, so names are never compared across directory levels. The logger subtree is skipped
	 * entirely.
	 */
	private String checkRegistry(String path) throws PssInternalException 
	{
		logProgress("Performing registry check on the following path: " + path);
		if(path.indexOf("products/i3fp/registry/products/infrastructure/logger") != -1)
		{
			return null;
		}
		File file = new File(path);
		if(file.isDirectory())
		{
			HashMap<String,String> names = new HashMap<String, String>();
			String[] files = file.list();
			for(int i=0;i<files.length;i++)
			{
				String fullName = path + "/" + files[i];
				// For example, if a.xml and b.xml in one folder both have root <cfg>, the second
				// one visited is reported together with the first. The visiting order follows
				// File.list, which has no guaranteed order.
				String root = checkRegistry(fullName);
				if(root != null)
				{
					if(names.containsKey(root))
					{
						String other = names.get(root);
						m_registryCorruption += "The following two registry files have the same root element: (" +
								fullName + ") , (" + other + ")\n";
					}
					else
					{
						names.put(root, fullName);
					}
				}
			}
			return null;
		}

		
		if(!path.toLowerCase(Locale.ENGLISH).endsWith(".xml")) return null;
		
		// A space in the path is recorded, but the file is still parsed and can still return its
		// root name.
		if(path.indexOf(" ") != -1)
		{
			m_registryCorruption += "The following registry file include space in its path: (" + 
					path + ")\n";
		}
		
		try 
		{
			return new XmlBuilder(path).getRoot().getName();
		} 
		catch (PssInternalException e) 
		{
			// A parse failure is recorded and the method returns null, so the bad file is left out
			// of the duplicate-root comparison.
			m_registryCorruption += "The following registry file is not a valid xml (" +
					path + ")\n";
		}
		return null;
	}

	/**
	 * Despite the name, nothing is reported. Downtime rules and calendar rows whose instance is
	 * missing or flagged deleted are simply deleted.
	 */
	private void checkDbDowntime() throws PssInternalException 
	{
		logProgress("Removing downtime");
		String sql = "delete from MN_INDR_DOWNTIME_RULES " +
				"where not exists (select 'a' from MN_INCE_INSTANCE " +
				"where INCE_ID = INDR_INCE_ID and INCE_DELETED = 'F')";
		runDmlQuery(sql);
		sql = "delete from MN_INDC_DOWNTIME_CALENDAR " +
				"where not exists (select 'a' from MN_INCE_INSTANCE " +
				"where INCE_ID = INDC_INCE_ID and INCE_DELETED = 'F')";
		runDmlQuery(sql);
	}
	
	/**
	 * Deletes each SLA definition whose instance is missing or flagged deleted, one row at a time
	 * while the select is still open. The select is freed only after the loop.
	 */
	private void checkDbInstanceSla() throws PssInternalException 
	{
		logProgress("Checking instance SLA availability");
		String sql = "select INVD_ID from MN_INVD_SLA_AVL_DEFS " +
				"left join MN_INCE_INSTANCE on INVD_INCE_ID = INCE_ID " +
				"where INVD_DELETED = 'F' " +
				"and (INCE_ID is null  or INCE_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String id = row.get("INVD_ID");
			logProgress("Removing instance SLA ID (" + id + ") since it has no instance.");
			deleteSla(id);
		}
		query.free();
	}

	
	
	private void deleteSla(String id) throws PssInternalException 
	{
		logProgress("Deleting SLA availability " + id);
		// The id is placed in the SQL unquoted, as read from the numeric INVD_ID column.
		String sql = "delete from MN_INVD_SLA_AVL_DEFS where INVD_ID = " + id;
		runDmlQuery(sql);
	}

	/**
	 * Removes dependencies whose major instance is missing or deleted. For each one, it then
	 * checks that the minor still has another live dependency. A minor left with none is recorded
	 * as corruption, which checkDb turns into a blocking error.
	 */
	private void checkDbInidMajor() throws PssInternalException 
	{
		logProgress("Checking major INID");
		String sql = "select INID_MAJOR_INCE_ID,INID_MINOR_INCE_ID " +
		"from MN_INID_INSTANCE_DEPENDENCY " +
		"left join MN_INCE_INSTANCE on INID_MAJOR_INCE_ID = INCE_ID " +
		"where INID_DELETED = 'F' " +
		"and (INCE_ID is null  or INCE_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String major = row.get("INID_MAJOR_INCE_ID");
			String minor = row.get("INID_MINOR_INCE_ID");
			logProgress("Removing instance dependency major ID (" + major + ") and minor ID (" + minor + 
					") since it has no major instance");
			deleteInid(major, minor);
			checkDbVerifyMinorHasMajor(minor);
		}
		query.free();
		
	}
	
	private void checkDbVerifyMinorHasMajor(String minor) throws PssInternalException
	{
		// Runs after deleteInid, so the dependency just removed is no longer counted.
		String sql = "from MN_INID_INSTANCE_DEPENDENCY where INID_DELETED = 'F' and INID_MINOR_INCE_ID = " + minor;
		if(existsByQuery(sql)) return;
		m_dbCorruption += "Instance: (" + minor +") remained without major instance";
		
		
	}

	/**
	 * Runs before checkDbInidMajor. Dependencies whose minor instance is gone are deleted with no
	 * further check.
	 */
	private void checkDbInidMinor() throws PssInternalException 
	{
		logProgress("Checking minor INID");
		String sql = "select INID_MAJOR_INCE_ID,INID_MINOR_INCE_ID " +
		"from MN_INID_INSTANCE_DEPENDENCY " +
		"left join MN_INCE_INSTANCE on INID_MINOR_INCE_ID = INCE_ID " +
		"where INID_DELETED = 'F' " +
		"and (INCE_ID is null  or INCE_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String major = row.get("INID_MAJOR_INCE_ID");
			String minor = row.get("INID_MINOR_INCE_ID");
			logProgress("Removing instance dependency major ID (" + major + ") and minor ID (" + minor + 
					") since it has no minor instance");
			deleteInid(major, minor);
		}
		query.free();
		
	}

	private void deleteInid(String major, String minor) throws PssInternalException 
	{
		logProgress("Delete INID major ID (" + major + ") minor ID (" + minor + ")");
		// Matches on the pair alone, so every row for that pair is deleted, whatever its
		// INID_DELETED flag.
		String sql = "delete from MN_INID_INSTANCE_DEPENDENCY " +
				"where INID_MAJOR_INCE_ID = " + major + " and " +
				"INID_MINOR_INCE_ID = " + minor;
		runDmlQuery(sql);
		
	}
	

	

	/**
	 * A live tier whose environment is missing or deleted is deleted. deleteApptier also removes
	 * its instance-tier links.
	 */
	private void checkDbAppTierEnvironment() throws PssInternalException 
	{
		logProgress("Checking tier environment");
		String sql = "select INAP_ID from MN_INAP_APP_TIER " +
				"left join MN_INEN_ENVIRONMENT on INAP_INEN_ID = INEN_ID " + 
				"where INAP_DELETED = 'F' " +
				"and (INEN_ID is null  or INEN_DELETED = 'T')";
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String id = row.get("INAP_ID");
			logProgress("removing apptier id (" + id + ") since it has no environment");
			deleteApptier(id);
		}
		query.free();
	}
	
	private void deleteApptier(String id) throws PssInternalException 
	{
		logProgress("Deleting tier " + id);
		String sql = "delete from MN_INAP_APP_TIER where INAP_ID = " + id;
		runDmlQuery(sql);
		logProgress("Deleting instance tier " + id);
		// Removing the links here keeps them from being reported later as instances with a missing
		// tier.
		sql = "delete from MN_INII_INSTANCE_APPTIER where INII_INAP_ID = " + id;
		runDmlQuery(sql);
		
	}

	/**
	 * Removes connection rows that point to an installation which is missing or flagged deleted.
	 * This runs after checkDbInstallationServer, so it also catches installations deleted there.
	 */
	private void checkDbInicInstallation() throws PssInternalException 
	{
		logProgress("Checking INIC installation");
		String sql = "select INIC_INCE_ID ,INIC_INLL_ID " +
				"from MN_INIC_INST_CONNECTION " +
				"left join MN_INLL_INSTALLATION on INIC_INLL_ID = INLL_ID " + 
				"where INIC_DELETED = 'F' " +
				"and (INLL_ID is null  or INLL_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String instance = row.get("INIC_INCE_ID");
			String installation = row.get("INIC_INLL_ID");
			logProgress("Removing connection instance ID (" + instance + ") and installation ID ("
					+ installation + ") since it has no installation");
			deleteInic(instance, installation);
		}
		query.free();
		
	}
	
	/**
	 * Removes connection rows that point to an instance which is missing or flagged deleted.
	 */
	private void checkDbInicInstance() throws PssInternalException 
	{
		logProgress("Checking INIC instance");
		String sql = "select INIC_INCE_ID,INIC_INLL_ID " +
				"from MN_INIC_INST_CONNECTION " +
				"left join MN_INCE_INSTANCE on INIC_INCE_ID = INCE_ID " + 
				"where INIC_DELETED = 'F' " +
				"and (INCE_ID is null  or INCE_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String instance = row.get("INIC_INCE_ID");
			String installation = row.get("INIC_INLL_ID");
			
			logProgress("Removing connection instance ID (" + instance + ") and installation ID ("
					+ installation + ") since it has no instance");
			deleteInic(instance, installation);
		}
		query.free();
	}
	
	/**
	 * Report-only. Lists every live instance that has no live connection to a live installation.
	 * Each such instance adds a line to m_dbCorruption.
	 */
	private void checkInstanceWithoutInstallation() throws PssInternalException 
	{
		logProgress("Checking instance without installation");
		String sql = "select INCE_ID from MN_INCE_INSTANCE where " +
				"INCE_DELETED = 'F' and not exists ( " + 
				"select '1' from MN_INIC_INST_CONNECTION, MN_INLL_INSTALLATION " +
				"where INCE_ID = INIC_INCE_ID and INLL_ID = INIC_INLL_ID " + 
				"and INLL_DELETED = 'F' and INIC_DELETED = 'F' )";
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String instance = row.get("INCE_ID");
			m_dbCorruption += "Instance id (" + instance + ") has no connected installation\n";
		}
		query.free();
		
	}

	private void deleteInic(String instance, String installation) throws PssInternalException 
	{
		logProgress("Deleting INIC instance ID (" + instance + ") installation ID ("
				+ installation + ")");
		String sql = "delete from MN_INIC_INST_CONNECTION " +
				"where INIC_INCE_ID = " + instance + 
				" and INIC_INLL_ID = " + installation;
		runDmlQuery(sql);
		
	}

	/**
	 * Report-only. A live instance whose server machine is missing or flagged deleted adds a line
	 * to m_dbCorruption.
	 */
	private void checkDbInstanceServer() throws PssInternalException 
	{
		logProgress("Checking instance server");
		String sql = "select INCE_ID from MN_INCE_INSTANCE " +
				"left join MN_INSM_SERVER_MACHINE on INCE_INSM_ID = INSM_ID " + 
				"where INCE_DELETED = 'F' " +
				"and (INSM_ID is null  or INSM_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String id = row.get("INCE_ID");
			m_dbCorruption += "Instance id(" + id + ") server is deleted or not exists\n";
		}
		query.free();
		
	}
	

	
	/**
	 * Report-only. Tiers deleted earlier by deleteApptier have already lost their links, so only
	 * remaining links to missing or deleted tiers are listed.
	 */
	private void checkDbInstanceAppTier() throws PssInternalException 
	{
		logProgress("Checking instance tier");
		String sql = "select INII_INCE_ID from MN_INII_INSTANCE_APPTIER " +
				"left join MN_INAP_APP_TIER on INII_INAP_ID = INAP_ID " + 
				"where INII_DELETED = 'F' " +
				"and (INAP_ID is null  or INAP_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String id = row.get("INII_INCE_ID");
			m_dbCorruption += "Instance ID (" + id  + ") tier is deleted or not exist\n";
		}
		query.free();
		
	}
	
	/**
	 * Live installations whose server machine is missing or flagged deleted are deleted, not
	 * reported.
	 */
	private void checkDbInstallationServer() throws PssInternalException 
	{
		logProgress("Checking installation server");
		String sql = "select INLL_ID from MN_INLL_INSTALLATION " +
				"left join MN_INSM_SERVER_MACHINE on INLL_INSM_ID = INSM_ID " + 
				"where INLL_DELETED = 'F' " +
				"and (INSM_ID is null  or INSM_DELETED = 'T')";
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> row = new HashMap<String, String>();
		while((row = query.getNext()) != null)
		{	
			String id = row.get("INLL_ID");
			logProgress("Removing installation ID (" + id + ") since it has no server");
			deleteInstallation(id);
		}
		query.free();

	}

	private void deleteInstallation(String id) throws PssInternalException {
		logProgress("Delete installation " + id);
		String sql= "delete from MN_INLL_INSTALLATION where INLL_ID = " + id;
		runDmlQuery(sql);
		
	}

	/**
	 * Each message gets a timestamp, an " Info: " prefix and a trailing newline, and is written to
	 * logs/infra.pre_upgrade_sanity.out. Console output happens only in verifier mode, so an
	 * upgrade run writes nothing to stdout from here.
	 */
	private void logProgress(String message) throws PssInternalException 
	{
		EnhancedTime time = new EnhancedTime();
		message = time.getTimeForTextMessage() + " Info: " + message + "\n";
		new EnhancedFile("logs/infra.pre_upgrade_sanity.out").createWithData(message,true);
		if(m_verifierMode)
		{
			System.out.println(message);
		}
		
	}

	private void runDmlQuery(String sql) throws PssInternalException 
	{
		// The constructor runs the statement, because free is the only other call made.
		new I3DbFreeQuery(sql).free();
		
	}
	/**
	 * Callers pass SQL that starts at "from". For example, "from MN_INUI_UPDATE where ..." becomes
	 * "select count(*) as AMOUNT from MN_INUI_UPDATE where ...". Any count other than the string
	 * "0" returns true.
	 */
	private static boolean existsByQuery(String sql) throws PssInternalException, RetrieverException 
	{
		I3DbFreeQuery query = new I3DbFreeQuery("select count(*) as AMOUNT "+ sql);
		HashMap<String, String> row = new HashMap<String, String>();
		row = query.getNext();
		String amount = row.get("AMOUNT");
		query.free();
		if(amount.equals("0")) return false;
		return true;
	
	}
}
