/*
 * Runs a one-time migration of an installation, either the main or a proxy, to the v95 database,
 * registry and GUI layout, inside a JVM of its own. main reads the update id and mode from its
 * arguments and starts a thread whose run calls doWorkSafe, then ends the process with exit status
 * 0 or 1. doWorkSafe skips the migration when a done marker file exists, writes that marker,
 * starts the agent and waits for its listener. doUpgrade fixes the order of the steps: save the
 * site configuration, start a local listener, back up files and databases, rewrite the GUI server
 * config, switch the connection pools, build and fill the new schema, sync, add action items,
 * clean up old files, stop the listener and leave a restart indication. Many steps depend on the
 * static main-thread flag in MainThread, and the helpers save and restore that flag around their
 * calls.
 */
package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v90tov95.db.ImportMainTables;
import com.sydalia.infra.upgrade.v90tov95.db.OldMainFreeQuery;
import com.sydalia.infra.upgrade.v90tov95.db.SchemaUpgrade;
import com.sydalia.infra.upgrade.v90tov95.updates.ProxyIdUpdate;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.entries.EntryPwOracleUseBigfileForTablespaces;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.logger.LogThreadGroupExtension;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Runnable so that main can start it on a thread inside the logging thread group; run ends the
 * whole JVM through System.exit instead of returning.
 */
public class UpgradeScriptV95 implements Runnable {

	/**
	 * Serves both as the origin id of the action items added here and as the update that
	 * fix90RestartBug marks as applied.
	 */
	public static final String UPGRADE_ID = "V950_UPGRADE";
	
	/**
	 * Set by main before the worker thread starts; volatile so the new thread sees them.
	 * m_isProxyUpgrade becomes true for any update id other than the main one.
	 */
	public static volatile boolean m_isProxyUpgrade = false;
	public static volatile boolean m_isUpgradeScriptJvm = false;
		
	/**
	 * Selects the main-only steps throughout doUpgrade; on a proxy, the hash in m_proxyi3fpHash is
	 * written into the site configuration, and on the main it is null.
	 */
	private boolean m_isMain;
	private boolean m_runningCliMode;
	private String m_proxyi3fpHash;
	
	
	
	public UpgradeScriptV95(boolean isMain, boolean runningCliMode, String proxyHash) {
		m_isMain = isMain;
		m_runningCliMode = runningCliMode;
		m_proxyi3fpHash = proxyHash;
	}

	public void run() {
		// Any Throwable, errors included, is printed to stdout and logged to the upgrade logger,
		// then the process exits with status 1; success exits with 0, so the launcher can read the
		// outcome from the exit status.
		try {
			log("Starting upgrade script");
			doWorkSafe();
			log("Upgrade script completed successfully");
			System.exit(0);
		} catch (Throwable e) {
			log("Upgrade script failed:");
			PssInternalException.printMessageStackTrace(e, System.out);
			UpgradeLogger.getLogger().severe(new PssInternalException(e));
			System.exit(1);
		}
	}
	
	public static void log(String message) {
		// Prefixes every message with the current time so that console output can be matched
		// against the upgrade log.
		System.out.println(new EnhancedTime().getTimeForTextMessage() + " "+ message);
	}
		
	private void doWorkSafe() throws PssInternalException {
		// The marker is written only after doUpgrade returns, so a run that threw repeats the
		// whole migration next time; this is why several steps check for output left by an earlier
		// attempt.
		if (new File("./products/i3fp/upgrade/done.txt").exists()) {
			log("Upgrade already run, skipping");
		} else {
			doUpgrade();
		}
		new EnhancedFile("./products/i3fp/upgrade/done.txt").createWithTimestampData();
		
		log("Starting i3fp");
		// The agent is started even when the migration was skipped, and the second waitForListener
		// confirms that its listener answers.
		new I3fpAgentInstallAndStart().doWork();

		waitForListener(); // wait for i3fp to come up
	}
	
	private void doUpgrade() throws PssInternalException {
		SiteConfiguration configuration = null;
		// Both branches load and save the configuration; a proxy then overwrites the hash with the
		// one main read from running_mode.txt and saves again, so getI3fpHashAsInteger below
		// returns that hash.
		if (m_isMain) {
			configuration = updateSiteConfiguration();
		} else {
			configuration = updateSiteConfiguration();
			configuration.setI3fpHash(m_proxyi3fpHash);
			configuration.save();
		}
		
		// The listener is started and confirmed reachable before any of the backup, registry or
		// database steps run.
		startLocalListener();
		waitForListener();
		backup(); /** backup files **/
		updateGuiConfFiles();
		
		// The new proxy id comes from the configuration hash, while the old id is read from the
		// old main tables; ProxyIdUpdate is given both.
		int newProxyId = configuration.getI3fpHashAsInteger();
		// Runs while PMDB is not ready, that is, on a first run or after a run that failed before
		// updatePmdbManagerReady. It renames the old pool to hsql-upgraded and points hsql, main
		// and events at pw.
		if (!PmdbManager.getInstance().isReady()) {
			// set the proxy id and update the pools
			PmdbManager.getInstance().setProxyId(newProxyId); 
			createPoolForOldMainScript();
			updateMainAndHsqlPools();
		}
		// Runs after the pool switch, and reads the old tables through OldMainFreeQuery.
		int oldProxyId = getProxyId();
		ProxyIdUpdate proxyIdUpdate = new ProxyIdUpdate(oldProxyId, newProxyId);
		if (m_isMain) {
			proxyIdUpdate.updateRegistrySpecific();
			// The target path is built from the new id; for example, id 42 gives
			// .../registry_proxies/proxy42/registry/connection-pools/jdbc/pools.xml.
			new LocalFilesUtility().copyFile("./products/i3fp/registry/connection-pools/jdbc/pools.xml", 
					"./products/i3fp/main/registry_proxies/proxy"+newProxyId+"/registry/connection-pools/jdbc/pools.xml");
		}

		// refresh the hsql pool
		ConnectionManager.getInstance().refreshPools("hsql", true);
		PmdbManager pmdbManager = PmdbManager.getInstance();
		// Readiness is checked a second time because the earlier block only switched pools; the
		// PMDB is marked ready only after createAndCopySchema returns, so a failure in between
		// makes the next run repeat both blocks.
		if (! pmdbManager.isReady()) {
			createAndCopySchema(pmdbManager, newProxyId, configuration);
			updatePmdbManagerReady(newProxyId);
			if (m_isMain) {
				// Only the main updates the proxy id inside the new schema, and only once that
				// schema exists.
				proxyIdUpdate.updateSchema();
			}
		}
		
		//  sync local registry

		new RegistrySync().sync();

		log("Handle sync"); 
		// Runs on both the main and proxies; the flag tells HandleSync which side it is on.
		new HandleSync(m_isMain).doWork();
		
		if (m_isMain) {
			log("Handle SchemaUpdates");
			new SchemaUpgrade(newProxyId).doWork();
		}
		
		// Both calls return at once on a proxy.
		addActionItems();
		removeOldDistributionSourceFolders();
		
		if (m_isMain) {
			new EncryptPools().doWork();
			fix90RestartBug();
		}
		
		// Stopping the listener also releases the hsql-upgraded pool, and deleteOldDb refreshes
		// all pools before it deletes any database files.
		stopLocalListener();
		
		deleteOldDb(); 
		removeLoggerBackup();
		// Written last, so the indication file exists only when every earlier step has returned.
		createRestartIndication();
	}
	
	private void removeLoggerBackup() throws PssInternalException {
		// A missing backup is not an error; the method returns without doing anything.
		File loggerBackup = new File("infra/logger/logger.backup");
		if (! loggerBackup.exists()) {
			return;
		}
		loggerBackup.delete(); // remove the old logger backup
	}
	
	private void updateGuiConfFiles() throws PssInternalException {
		// Keeps the original server.xml as server.xml.v9.org, then writes a new server.xml from
		// the server_v9.xml template with the original connectors carried over. The copy is made
		// only once, so a rerun reads the connectors from the untouched original and not from the
		// rewritten file.
		String guiConfFolder = "products/gui/website/conf/";
		String serverConf = guiConfFolder + "server.xml";
		
		String serverConfBackup = serverConf + ".v9.org";
		backupOriginalServerConf(serverConf, serverConfBackup);
		
		Element originalConfig = new XmlBuilder(serverConfBackup).getRoot();
		Element newConfig = new XmlBuilder(guiConfFolder + "server_v9.xml").getRoot();
		updateConnector(newConfig, originalConfig);
		// The target is made writable before XmlPrinter overwrites it.
		new EnhancedFile(serverConf).makeWritableDefault();
		new XmlPrinter(newConfig).print(serverConf);
		deleteOldGuiFiles();
	}

	private void deleteOldGuiFiles() throws PssInternalException {
		// Removes three folders recursively, then only the plain files directly inside common/lib;
		// subfolders of lib are kept.
		new LocalFilesUtility().deleteFileRecursive("products/gui/website/server");
		new LocalFilesUtility().deleteFileRecursive("products/gui/website/common/classes");
		new LocalFilesUtility().deleteFileRecursive("products/gui/website/common/endorsed");
	
		for (File file : new File("products/gui/website/common/lib").listFiles()) {
			if (!file.isDirectory()) {
				file.delete();
			}
		}
	}

	private void backupOriginalServerConf(String serverConf,
			String serverConfBackup) throws PssInternalException {
		// Returns when the backup already exists, so that a rerun never replaces the original with
		// an already rewritten server.xml.
		if (new File(serverConfBackup).exists()) {
			return;
		}
		
		new LocalFilesUtility().copyFile(serverConf, serverConfBackup);
	}
	
	private void updateConnector(Element newServerConf, Element orgServerConf) {
		// Removes every connector the template has, then moves each original connector into the
		// new Service. Inserting at index 0 each time reverses their order at the start of the
		// Service: originals A, B give B, A. Each connector is removed through the iterator before
		// addContent, because JDOM will not add an element that still has a parent.
		String serviceElementName = "Service";
		String connectorElementName = "Connector";
		Element newService = newServerConf.getChild(serviceElementName);
		Element orgService= orgServerConf.getChild(serviceElementName);
		newService.removeChildren(connectorElementName);
		for (Iterator<Element> orgConnctors = XmlUtility.getChildren(orgService, connectorElementName).iterator(); orgConnctors.hasNext();) {
			Element connector = orgConnctors.next();
			orgConnctors.remove();
			addNewAttributeIfNeeded(connector);
			newService.addContent(0, connector);
		}
	}

	private void addNewAttributeIfNeeded(Element connector) {
		// Adds SSLEnabled="true" only when sslProtocol is exactly "TLS", secure is exactly "true"
		// and SSLEnabled is absent. The checks are case-sensitive, so "tls" does not qualify, and
		// an existing SSLEnabled value is left as it is.
		Attribute sslProtocol = connector.getAttribute("sslProtocol");
		if (sslProtocol == null) {
			return;
		}
		if (!sslProtocol.getValue().equals("TLS")) {
			return;
		}
		Attribute secure = connector.getAttribute("secure");
		if (secure == null) {
			return;
		}
		if (!secure.getValue().equals("true")) {
			return;
		}
		String attributeSslEnabled = "SSLEnabled";
		if (connector.getAttribute(attributeSslEnabled) != null)
		{
			return;
		}
		connector.setAttribute(attributeSslEnabled,"true");
	
	}

	private SiteConfiguration updateSiteConfiguration() throws PssInternalException {
		// Saves right after load(true), so whatever the load produced is persisted before the
		// caller reads the configuration or changes it.
		SiteConfiguration configuration = new SiteConfiguration();
		configuration.load(true);
		configuration.save();
		return configuration;
	}

	// mark the upgrade update as applied on the checked servers
	private void fix90RestartBug() throws PssInternalException {
		// The checked servers are captured before the selection is cleared, so that exactly those
		// servers can be selected again once UPGRADE_ID is marked applied; the state is then
		// written back to file.
		UpdateManager manager = UpdateManager.getFromSerialized();
		DbServers dbServers = manager.getServers().getCheckedServers();
		manager.setAppliedUpdateClearAllSelection();
		UpdatesIds ids = new UpdatesIds();
		ids.add(new UpdateId(UPGRADE_ID));
		manager.setAppliedUpdates(null, ids , true, true, false);
		manager.setServersClearAllSelection();
		manager.setServersChangeSelection(null, dbServers, true);
		manager.serializeToFile();
	}

	private void removeOldDistributionSourceFolders() throws PssInternalException {
		if (! m_isMain) {
			return;
		}
		// Deletes folders under the distribution root whose names contain "v87", "850" or "870",
		// or start with "v881". For example, "v881_a" and "pw_850" are removed, while "v90" is
		// kept.
		for (File oldFolder : new File(DistributionSource.getInstance().getFolderRoot()).listFiles()) {
			boolean delteFolder = false;
			if (oldFolder.getName().contains("v87")) {
				delteFolder = true;
			} else if (oldFolder.getName().startsWith("v881")) {
				delteFolder = true;
			} else if (oldFolder.getName().contains("850")) {
			   	delteFolder = true;
			} else if (oldFolder.getName().contains("870")) {
			   	delteFolder = true;
			}
			if (delteFolder) {
				new LocalFilesUtility().deleteFileRecursive(oldFolder.getPath());
			}
		}
	}
	
	private void createRestartIndication() throws PssInternalException {
		// The file's content is a single empty element named dummy.
		Element root = new Element("dummy");
		new XmlPrinter(root).print("./products/i3fp/update/restart/result.xml");
	}

	private void addActionItems() throws PssInternalException {
		if (! m_isMain) {
			return;
		}
		
		// The main-thread flag is set before adding items, because they are created against the
		// main installation.
		MainThread.setMainThread(true);
		addJreActionItem();
		addDormantActionItem();
	}
	
	private void addDormantActionItem() throws PssInternalException {
		// Adds the item with message code 17752 only when the dormant feature is in use.
		if (! DormantActionItem.isDormantUsed()) {
			return;
		}
		UiMessage uiMessage = new UiMessage(17752, "recreate template listener");
		addActionItemOnMain(uiMessage);
	}

	private void addJreActionItem() throws PssInternalException {
		// Only in CLI mode. The code defaults to 17753; on Windows it becomes 17751 with jre_type
		// set to "32" for a 32-bit server and to the hardware model otherwise. For example, 64-bit
		// Windows gives code 17751 and jre_type set to the hardware model. jre_file names the JRE
		// package for the main server.
		if (! m_runningCliMode) {
			return;
		}
		
		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		TransferredFile transferredFile = new PackagesSpecifierBa().getJrePackage(main);
		int messageId = 17753;
		UiMessage uiMessage = new UiMessage("extract JRE");
		if (main.getOsFlavor().equals(FactoryOsFlavor.WINDOWS)) {
			messageId = 17751;
			String jre_type = "32";
			if (main.getBits() != 32) {
				jre_type = main.getOsHardwareModel();
			}
			uiMessage.setParameter("jre_type", jre_type);
		}
		uiMessage.setCode(messageId);
		uiMessage.setParameter("jre_file", transferredFile.getFileName());
		addActionItemOnMain(uiMessage);
	}
	
	private void addActionItemOnMain(UiMessage uiMessage) throws PssInternalException {
		// Attaches the item to the installed main, with origin UPDATE and UPGRADE_ID as its id.
		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, 
				 ActionItemOrigin.UPDATE, UpgradeScriptV95.UPGRADE_ID,
				 uiMessage, null);
		item.add();
	}

	private void backup() throws PssInternalException {
		// The main first backs up its proxy registries and main database; every installation then
		// backs up the infra database and registry under ./products/i3fp/upgrade/backup/<name>.
		if (m_isMain) {
			backupFolder("./products/i3fp/main/registry_proxies", "main_registry");	
	 		reOrgAndBackupMainDb();
		}
		reOrgAndBackupInfraDb();

		backupFolder("./products/i3fp/registry", "infra_registry");
	}

	private void reOrgAndBackupInfraDb() throws PssInternalException {
		String backupName = "infra_db";
		// The infra reorganisation runs with the main-thread flag cleared, and the original flag
		// is restored in finally even when the query fails; the main database reorganisation runs
		// with the flag as startLocalListener left it.
		boolean orgIsMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(false);
			reOrgDb(backupName);
		} finally {
			MainThread.setMainThread(orgIsMain);
		}

		backupFolder("./products/i3fp/db", backupName);
	}
	
	private void reOrgAndBackupMainDb() throws PssInternalException {
		String backupName = "main_db";
		reOrgDb(backupName);
		backupFolder("./products/i3fp/main/db", backupName);
	}

	private void reOrgDb(String backupName) throws PssInternalException {
		// Skipped when the backup folder already exists from an earlier attempt, since that
		// database was already reorganised before its copy was made.
		if (new File("./products/i3fp/upgrade/backup/"+backupName).exists()) {
			return;
		}
		
		// Issues the HSQLDB statement CHECKPOINT DEFRAG through I3DbFreeQuery before the database
		// folder is copied.
		I3DbFreeQuery dbFreeQuery = new I3DbFreeQuery("checkpoint defrag");
		dbFreeQuery.free();
	}

	private void backupFolder(String folder, String backupName)  throws PssInternalException { 
		// reOrgDb checks this same target path to detect an earlier backup.
		String target = "./products/i3fp/upgrade/backup/"+backupName;
		new LocalFilesUtility().copyFileRecursive(folder, target, false, false);
	}
	
	private void createAndCopySchema(PmdbManager pmdbManager, int proxyId, SiteConfiguration configuration) throws PssInternalException {
		// set the proxy id
		pmdbManager.setProxyId(proxyId);

		// update registry first
		I3RegistryUpgrade registryUpgrade = new I3RegistryUpgrade(m_isMain);
		registryUpgrade.extractJavaLoggerFile();
		SetupRegistrySettings.refresh();
		DbProxy dbProxy = new DbProxy(proxyId, false);

		boolean isMain = MainThread.isMainThread();  // on a proxy, force thread to db proxy mode for "create schema"
		try {
			// Only a proxy changes the flag; the value read before the change is restored in
			// finally.
			if (! m_isMain) {
				MainThread.setMainThread(false);
			}
			createSchema(dbProxy);
		} finally {
			MainThread.setMainThread(isMain);
		}

		// The main imports its own old tables, while a proxy asks the main to create it and send a
		// full sync.
		if (m_isMain) {
			log("Import Main data from main.script to PMDB");
			new ImportMainTables().doWork();
		} else {
			sendRequestForSync(proxyId);
		}

		// update first step in registry
		log("Update registry");
		// The registry upgrade runs after the data is in place, and the hash is recorded under the
		// new proxy last.
		registryUpgrade.doWork();
		setHashInregistry(dbProxy, configuration);
	}

	private void setHashInregistry(DbProxy dbProxy, SiteConfiguration configuration) throws PssInternalException {
		// The directory is created first so that setValue has a parent node to write the
		// hash-value entry under.
		QuickRegistry.createDir("/registry/products/infrastructure/setup/installation-hash/", dbProxy);
		QuickRegistry.setValue("/registry/products/infrastructure/setup/installation-hash/hash-value", configuration.getI3fpHash(), dbProxy);
	}
	
	private void sendRequestForSync(int proxyId) throws PssInternalException {
		// send message to main to sync with all of us
		log("Request sync from the main");
		// Sends create-proxy-and-sync-full to the in-sync-handler at /main, with a body such as
		// <dummy><proxy-id>7</proxy-id></dummy>.
		Requestor requestor = new Requestor("in-sync-handler", "/main");
		Element root = new Element("dummy");
		root.addContent(new Element("proxy-id").setText(Integer.toString(proxyId)));
		requestor.addRequest("create-proxy-and-sync-full", root);
		requestor.sendRequests();
	}
	

	private void deleteOldDb() throws PssInternalException {
		log("Deleting old hsql files");
		// Pools are refreshed before the files are deleted; the main's own main.* files are kept,
		// while a proxy deletes the main database files it held.
		ConnectionManager.getInstance().refreshPools(null, true , false);
		deleteHsql("./products/i3fp/db", "infra");
		if (! m_isMain) {
			deleteHsql("./products/i3fp/main/db", "main");
		}
		new LocalFilesUtility().deleteFileRecursive("./products/i3fp/db/scripts");
	}

	private void deleteHsql(String folder, String name) {
		// Deletes runManager.bat and six files named after the database; for "infra" these are
		// infra.log, infra.data, infra.script, infra.lck, infra.properties and infra.backup. A
		// missing file only makes File.delete return false.
		new File(folder+"/runManager.bat").delete();
		String prefix = folder + "/" +name +".";
		new File(prefix + "log").delete();
		new File(prefix + "data").delete();
		new File(prefix + "script").delete();
		new File(prefix + "lck").delete();
		new File(prefix + "properties").delete();
		new File(prefix + "backup").delete();
	}
	
	private void updatePmdbManagerReady(int proxyId) throws PssInternalException {
		// After the ready flag and local proxy are set, the PMDB and update caches are cleared so
		// that later steps reload the new state.
		PmdbManager.getInstance().setReadyIndication(true);
		PmdbManager.updateLocalProxy(proxyId);
		PmdbManager.clearCache();
		UpdatesCache.clearCache();
	}

	private void waitForListener() throws PssInternalException {
		log("Waiting for listener to start");
		// Polls every 2 seconds, rereading the site parameters each time; once 120000 ms have
		// passed, the next failure throws InfraException carrying the last error.
		long endTime = System.currentTimeMillis() + (2 * 60 * 1000);
		while (true) {
			try {
				SiteConfigParms parms = new SiteConfigParms();
				new CommunicationVerifier().verifyListener(parms.getI3FPServerAddress(), parms.getI3FPServerPort());
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > endTime) {
					throw new InfraException(e, "timeout waiting");
				}
				EnhancedTime.sleep(2000);
			}
		}
	}

	
	private void startLocalListener() throws PssInternalException {
		log("Starting local listener");
		/** start the listener **/
		CommunicationForI3FP.inI3FP = true; // talk via I3FP
		MainThread.setMainThread(true); // work in the main thread on the start time
		if (m_isMain) { // can talk via main
			CommunicationForI3FP.inMain = true;
		}
		String infra = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
		PreciseServer preciseServer = new PreciseServer(infra);
		preciseServer.startListeners();
	}
	
	private void stopLocalListener() throws PssInternalException {
		log("Stopping local listener");
		// Releases the old HSQL pool, then attaches to the running infra server so that its
		// listeners can be stopped.
		ConnectionManager.getInstance().forceRelease("hsql-upgraded", false); /** closing the pool of HSQL **/

		PreciseServer preciseServer = new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
        preciseServer.attach();
        preciseServer.stopListeners();
        CommunicationForI3FP.inI3FP = false;
	}
	
	private void createPoolForOldMainScript() throws PssInternalException {
		log("Handle connection pools.");
		
		// Returns early when hsql-upgraded already exists. Otherwise it moves the main pool (on
		// the main) or the hsql pool (on a proxy) to the new name, and updateMainAndHsqlPools then
		// rewrites the original names as aliases.
		Element pools = QuickRegistry.getTree("/registry/connection-pools/jdbc/pools/");
		Element  oldVersion = pools.getChild("hsql-upgraded");
		if (oldVersion != null) {
			return; // already done
		}
		
		String poolToUse;
		if (m_isMain) {
			poolToUse = "main"; 
		} else {
			poolToUse ="hsql";     
		}
		
		oldVersion = pools.getChild(poolToUse);
		oldVersion.detach();
		oldVersion.setName("hsql-upgraded");
		setRegistryTree("/registry/connection-pools/jdbc/pools/",  oldVersion);
		
	}
	
	private void updateMainAndHsqlPools() throws PssInternalException {
		// One element is renamed and written three times, giving hsql, main and events each an
		// alias of pw.
		Element alias = new Element("hsql");
		alias.addContent(new Element("alias").setText("pw"));
		setRegistryTree("/registry/connection-pools/jdbc/pools/", alias);
		
		alias.setName("main");
		setRegistryTree("/registry/connection-pools/jdbc/pools/", alias);
		
		alias.setName("events");
		setRegistryTree("/registry/connection-pools/jdbc/pools/", alias);
	}

	private int getProxyId() throws PssInternalException {
		SiteConfigParms params = new SiteConfigParms();
		// Selects the proxy id of the live FP installation whose machine name and port match the
		// local site parameters, and returns the ID column of the first row.
		String sql = "select INSM_INPX_ID as ID from PS_INSM_SERVER_MACHINE " +  "join PS_INLL_INSTALLATION on INLL_INSM_ID = INSM_ID and INLL_DELETED = 'F' and INLL_INPR_CODE = 'IN' and INLL_INIT_CODE = 'FP' and INSM_NAME = '" + params.getLocalName() + "' " +
				"and INSM_PORT = " + params.getI3FPServerPort() + " " + "where INSM_DELETED = 'F'";
		OldMainFreeQuery query = new OldMainFreeQuery(sql);
		try {
			Parameters parameters = query.getNextRow();
			return parameters.getParameterValueAsInteger("ID", true);
		} finally {
			// The query is freed in finally, whether or not reading the row succeeds.
			query.free();
		}
	}
	
	private void createSchema(DbProxy dbProxy) throws PssInternalException {
		log("Creating schema");
		// Copies four definition files into tables_definition_v95, runs the IN schema upgrade from
		// v90 to v95, copies the new folder into the ddmls folder, then strips the isj files from
		// every tables_definition* folder.
		addNewTablespaceRegistryValues(dbProxy);
		String newFolder = "./products/dbms/files/tables_definition_v95";
		new File("./products/dbms/files/tables_definition_v95").mkdirs();
		new LocalFilesUtility().copyFile("./products/dbms/files/tables_definition" +File.separator+"in_mssql_ddmls.xml", newFolder +File.separator+"in_mssql_ddmls.xml");
		new LocalFilesUtility().copyFile("./products/dbms/files/tables_definition" +File.separator+"in_oracle_ddmls.xml", newFolder +File.separator+"in_oracle_ddmls.xml");
		new LocalFilesUtility().copyFile("./products/dbms/files/tables_definition" +File.separator+"ps_in_db_entities.xml", newFolder +File.separator+"ps_in_db_entities.xml");
		new LocalFilesUtility().copyFile("./products/dbms/files/tables_definition" +File.separator+"ps_00_db_entities.xml", newFolder +File.separator+"ps_00_db_entities.xml");
		
		SchemaInstallScript.runSchemaScriptUpgrade(dbProxy, "IN", "v90", "v95", PmdbManager.getInstance().getServer(null), false);
		
		updateLastestTablesDefinitionFolder(newFolder, dbProxy);
		removeOldDdmlFromTablesDefinitionFolders();
	}
	private void addNewTablespaceRegistryValues(DbProxy proxy) throws PssInternalException {
		// Applies only to Oracle. The tablespace is named <userid>_TAB_INFRA in upper case, so
		// userid "pw" gives PW_TAB_INFRA. It uses BIGFILE unless the stored version starts with
		// "9.". The sizes 64, 512 and 80 match those in the CREATE statement.
		if (!DbmsParameters.isOracleEnvironment(proxy)) {
			return;
		}
		String tableSpaceFolder = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/tableSpaceFolder",proxy);
		String userId = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/userid",proxy);
		String bigFile = "BIGFILE";
		if (QuickRegistry.getValue("/registry/products/pw/focalpoint/database/version",proxy).startsWith("9.")) {
			bigFile = "";
		}
		
		//setup registry
		String tbsName = EnhancedString.upper(userId + "_TAB_INFRA");
		setRegistryValue("/registry/products/pw/focalpoint/database/tab_infra_tbs_name",tbsName,proxy);
		setRegistryValue("/registry/products/pw/focalpoint/database/tab_infra_initial_size","64",proxy);
		setRegistryValue("/registry/products/pw/focalpoint/database/tab_infra_extent_size","512",proxy);
		setRegistryValue("/registry/products/pw/focalpoint/database/tab_infra_uniform_size","80",proxy);
		setRegistryValue("/registry/products/pw/focalpoint/database/use_bigfile_for_tablespaces",EntryPwOracleUseBigfileForTablespaces.DEFAULT_VALUE,proxy);
		
		//create new one
		createNewTablesapce(tbsName, tableSpaceFolder, bigFile);
	}
	
	private void setRegistryTree(String path, Element tree) throws PssInternalException {
		// A proxy writes with the main-thread flag cleared, and the original flag is restored
		// afterwards.
		boolean isMain = MainThread.isMainThread();
		try {
			if (! m_isMain) {
				MainThread.setMainThread(false);
			}
			QuickRegistry.setTree(path, tree);
		} finally {
			MainThread.setMainThread(isMain);
		}
	}

	private void setRegistryValue(String path, String value, DbProxy proxy) throws PssInternalException {
		// The main writes the value both under the given proxy and without one; a proxy writes it
		// only without a proxy, with the flag cleared.
		boolean isMain = MainThread.isMainThread();
		try {
			if (m_isMain) {
				QuickRegistry.setValue(path, value, proxy);
			} else {
				MainThread.setMainThread(false);  
			}
			QuickRegistry.setValue(path, value); // also set without a specific proxy
		} finally {
			MainThread.setMainThread(isMain);
		}
		
	}
	private void createNewTablesapce(String tbsName, String tableSpaceFolder, String bigFile) throws PssInternalException {
		// Example statement: CREATE BIGFILE TABLESPACE PW_TAB_INFRA DATAFILE
		// '<folder>/PW_TAB_INFRA.DBF' SIZE 64M REUSE AUTOEXTEND ON NEXT 512M NOLOGGING ... UNIFORM
		// SIZE 80K ...; it is skipped when the tablespace already exists.
		if(isInfraTablespaceExist(tbsName)) {
			return;
		}
		String createInfraQuery = new StringBuilder("CREATE ")
		.append(bigFile).append(" TABLESPACE ")
		.append(tbsName).append(" DATAFILE '")
		.append(tableSpaceFolder).append(File.separator)
		.append(tbsName).append(".DBF' SIZE ")
		.append("64").append("M REUSE")
		.append(" AUTOEXTEND ON NEXT ")
		.append("512").append("M")
		.append(" NOLOGGING EXTENT MANAGEMENT LOCAL UNIFORM SIZE ")
		.append("80").append("K")
		.append(" SEGMENT SPACE MANAGEMENT AUTO ONLINE").toString();
		
		QueriesBuilder query = new QueriesBuilder("pw", true);
		query.addFreeQuery("free-query", createInfraQuery, null, null);
		XmlAnswer.checkNoErrorAllLevels(query.runRequestInFocal().getRootElement());		
	}
	private boolean isInfraTablespaceExist(String tbsName) throws PssInternalException {
		// Looks the name up in DBA_TABLESPACES through the pw focal query, and fails on any error
		// in the answer.
		String sql = new StringBuilder("select 1 exist from DBA_TABLESPACES where TABLESPACE_NAME = '")
		.append(tbsName)
		.append("'").toString();
		
		QueriesBuilder query = new QueriesBuilder("pw", true);
		query.addFreeQuery("free-query", sql, null, null);
		Element result = query.runRequestInFocal().getRootElement();
		XmlAnswer.checkNoErrorAllLevels(result);
		return analyzeExistResponse(result);
	}
	private boolean analyzeExistResponse(Element result) {
		// Returns false when the rowset has no row, and true only when the EXIST column text is
		// exactly "1".
		Element row = result.getChild("rowset").getChild("row");
		if (row == null) {
			return false;
		}
		if (row.getChildText("EXIST").equals("1")) {
			return true;
		}
		return false;
	}
	private void removeOldDdmlFromTablesDefinitionFolders() throws PssInternalException {
		File dbmsFiles = new File("products/dbms/files");
		// Covers every folder whose name starts with tables_definition, including the new
		// tables_definition_v95.
		for (File tablesDefinitionFolder : dbmsFiles.listFiles()) {
			if (tablesDefinitionFolder.getName().startsWith("tables_definition")) {
				removeOldDdmlFromTablesDefinitionFolder(tablesDefinitionFolder);
			}
		}
	}
	private void removeOldDdmlFromTablesDefinitionFolder(File tablesDefinitionFolder) throws PssInternalException {
		String folderPath = tablesDefinitionFolder.getPath();
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/isj1_mssql_ddmls.xml");
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/isj2_mssql_ddmls.xml");
		
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/isj1_oracle_ddmls.xml");
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/isj2_oracle_ddmls.xml");
		
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/ps_isj1_db_entities.xml");
		new LocalFilesUtility().deleteFileRecursive(folderPath+"/ps_isj2_db_entities.xml");
	}
	
	private void updateLastestTablesDefinitionFolder(String newFolder, DbProxy dbProxy) throws PssInternalException {
		// Copies the new definitions into the ddmls copy folder named in the registry for PW.
		String folderName = UpdateClassUtilities.getDdmlsCopyFolder(getDdmlFolder(dbProxy));
		new LocalFilesUtility().copyFileRecursive(newFolder, folderName, true, true);
	}
	
	private String getDdmlFolder(DbProxy dbProxy) throws PssInternalException {
		// Reads the PW folder name from the ddmls registry node, which is created first so that
		// getTree has a node to read.
		QuickRegistry.createDir("/registry/products/infrastructure/update/ddmls/", dbProxy);
		Element ddmls = QuickRegistry.getTree("/registry/products/infrastructure/update/ddmls/", dbProxy);
		String folderName = ddmls.getChildText("PW");
		if (folderName != null) {
			return folderName;
		}
		return createBaseDdmlFolder(dbProxy);
	}
	
	private String createBaseDdmlFolder(DbProxy dbProxy) throws PssInternalException {
		// Seeds BASE_PW from the 95_MIGRATE copy and records it as the PW folder, so later calls
		// find it in the registry.
		new LocalFilesUtility().copyFileRecursive(UpdateClassUtilities.getDdmlsCopyFolder("95_MIGRATE"), UpdateClassUtilities.getDdmlsCopyFolder("BASE_PW"), true, true);
		QuickRegistry.setValue("/registry/products/infrastructure/update/ddmls/PW", "BASE_PW", dbProxy);
		return "BASE_PW";
	}
	
	public static void main(String[] args) throws Exception {
		// Expects two arguments: an update id, where IN_950_001_1_01 means the main and any other
		// value means a proxy, and a mode, where "CLI" turns on CLI mode. A proxy reads its hash
		// from running_mode.txt. The worker runs in a logging thread group, and main returns while
		// run later ends the JVM.
		m_isUpgradeScriptJvm  = true;
		System.setProperty("logging.uselocal", "true");
		ThreadGroup threadGroup = new LogThreadGroupExtension("infra.upgrade_to_95", RegisteredProductInfrastructure.PRODUCT_CODE
				.getCode(), InstallationCode.FOCAL.getCode(), null, null);
		// init logger
		Logger.init("infra.i3fp.controller", new I3LoggerWrapper(UpgradeLogger.getLogger()));

		String updateId = args[0];
		boolean isMain;
		if (updateId.equals("IN_950_001_1_01")) {
			isMain = true;
		} else {
			isMain = false;
			m_isProxyUpgrade = true;
		}
		String input = args[1];
		boolean runningCliMode = false;
		if (input.equals("CLI"))  {
			runningCliMode = true;
		}
		String proxyHash = null;
		if (m_isProxyUpgrade) {
			proxyHash = new  EnhancedFile("infra/patch-scripts/running_mode.txt").getAllData();
		}
		new Thread(threadGroup, new UpgradeScriptV95(isMain, runningCliMode, proxyHash)).start();
	}
}
