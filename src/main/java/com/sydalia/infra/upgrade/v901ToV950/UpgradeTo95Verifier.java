/*
 * Runs a fixed chain of pre-upgrade checks over the registry files, the main database, disk space,
 * connection pools, listeners, installed components and update records, and gathers each problem
 * as a message instead of stopping at the first one. Most checks report through sanityError, which
 * appends to one shared error text and, for blocking problems, clears the flag that decides
 * whether the completion marker file is written. In verifier mode, the main entry, progress is
 * echoed to the console and the antivirus and patch checks also run; in the other mode any
 * collected error makes sanityChecks throw. Several database steps repair data as they go by
 * deleting orphan rows, and damage they cannot repair is gathered into corruption text that is
 * reported once.
 */
package com.sydalia.infra.upgrade.v901ToV950;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeI3fp;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.PwDbFreeQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.os.OsProcessByInsight;
import com.sydalia.shared.util.os.OsProcessesByInsight;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class UpgradeTo95Verifier {
  /**
   * Marker file path, relative to the working directory. A verifier run deletes it first and
   * recreates it with timestamp data only when no blocking error was raised, so its presence means
   * the last run found nothing blocking.
   */
  public static final String COMPLETE_INDICATION = "./infra/verifer_95.ind";
  /**
   * Becomes false once sanityError is called with blockUpgrade true. Non-blocking warnings leave
   * it as it is, so they never stop the marker file from being written.
   */
  private boolean m_allowUpgrade;
  /**
   * Chooses the console echo in logProgress and how sanityChecks ends: true runs the antivirus and
   * patch checks and leaves reporting to printResult, while false throws if any error text was
   * collected.
   */
  private boolean m_verifierMode;
  /**
   * Holds every sanityError message, blocking or not, each followed by a newline. An empty string
   * means no problem was found, and both printResult and sanityChecks test for exactly that.
   */
  private String m_allErrors = "";
  /**
   * Filled by the recursive checkRegistry walk with unreadable or space-containing paths and
   * duplicate-root notices. After both registry roots are scanned it is turned into a single
   * blocking error.
   */
  private String m_registryCorruption = "";
  /**
   * Filled by the checkDb sub-checks with problems that they report rather than repair by deleting
   * rows. It is raised as one blocking error at the end of checkDb.
   */
  private String m_dbCorruption = "";
  /**
   * Static, so update ids gathered by one verifier object stay in place for the life of the class,
   * across instances. Because it is a set, an update named by several patch entries is listed only
   * once.
   */
  private static HashSet<String> m_updates = new HashSet<String>();

  public static void main(String[] args) {
    // Runs in verifier mode. doWork ends the JVM through System.exit(0), on success and on failure
    // alike.
    new UpgradeTo95Verifier(true).doWork();
  }

  /**
   * With false, progress goes only to the log file, the antivirus and patch checks are skipped,
   * and sanityChecks throws if any error text was collected.
   */
  public UpgradeTo95Verifier(boolean verifeirMode) {
    m_verifierMode = verifeirMode;
  }

  private void doWork() {
    try {
      // Starts out allowed and removes any marker left by an earlier run, so a run that fails
      // midway leaves no marker behind.
      m_allowUpgrade = true;
      new File(COMPLETE_INDICATION).delete();

      MainThread.setMainThread(true);

      sanityChecks();
      printResult();

    } catch (PssInternalException e) {
      System.out.println("\n\n" + this.getClass().getSimpleName() +
          " failed to complete, contact Customer Support with the following error description:\n");
      PssInternalException.printMessageStackTrace(e, System.out);
    }

    // The exit status is zero on both paths, so callers must read the output or look for the
    // marker file rather than rely on the status.
    System.exit(0);
  }

  /**
   * Prints the recommended updates, then a separator, then writes the marker, then the verdict.
   * The marker depends on m_allowUpgrade while the verdict depends on m_allErrors, so a run with
   * only non-blocking warnings writes the marker but still prints that the environment is not
   * ready.
   */
  private void printResult() throws PssInternalException {
    if (m_updates.size() > 0) {
      // Joins the collected update ids with one id per line, under the heading printed next.
      String patches = new EnhancedSet<String>(m_updates).toNiceString("\n");
      logProgress("\nUpdates recommended after upgrading to v9.5:\n====================================\n" + patches);
    }

    logProgress("\n================================\n");

    if (m_allowUpgrade) {
      new EnhancedFile(COMPLETE_INDICATION).createWithTimestampData();
    }

    if (m_allErrors.equals("")) {
      logProgress("Your environment is ready to be upgraded.\n");
      return;
    }

    logProgress(m_allErrors);
    logProgress("Your environment is not ready to be upgraded.\nFix the problems, and rerun the verifier.");
  }

  /**
   * Runs the checks in a fixed order, each adding to the shared error text. Some steps change
   * state whatever the outcome: deleteOldUpgradePool removes a registry pool, and checkDb deletes
   * orphan rows and renames empty instance names, so these changes remain even when the upgrade is
   * later refused.
   */
  public void sanityChecks() throws PssInternalException {
    checkRegistry();
    checkDb();
    checkDiskSpace();
    checkPwConnectionPool();
    deleteOldUpgradePool();
    checkOracleTablespaceFolder();
    checkListeners();
    checkOracleConnectionPools();
    checkSqlEnterprise();
    checkAllFrameworkAgentsOnTheServer();
    checkNonSupportedInstances();
    checkNonSupportedInstallations();
    checkNonSupportedEnvironment();
    checkPendingActionItems();
    checkUserSpecificEnvironment();
    checkHotfix();
    checkProxyRelay();
    checkDeletedDdmlFiles();

    if (m_verifierMode) {
      checkAntiVirus();
      checkPatches();
    } else {
      if (m_allErrors.equals("")) {
        logProgress("Sanity check OK");
      } else {
        // Uses error code 11100 and passes the whole collected text as the "details" parameter.
        // Because only m_allErrors is tested here, non-blocking warnings also cause the throw in
        // this mode.
        InfraException e = new InfraException(11100, "Unable to start the upgrade process");
        e.setParameter("details", m_allErrors);
        throw e;
      }
    }
  }

  /**
   * Removes a leftover pool from the registry of each proxy returned by DbProxies.loadAll(true).
   * This step only cleans up and never calls sanityError.
   */
  private void deleteOldUpgradePool() throws PssInternalException {
    DbProxies proxies = DbProxies.loadAll(true);
    for (DbProxy proxy : proxies) {
      deleteOldUpgradePool(proxy);

    }
  }

  private void deleteOldUpgradePool(DbProxy proxy)
      throws PssInternalException {
    logProgress("checking old pool on " + proxy.getAlias());
    // The lookup below uses the pool name as a child element name of this subtree, so the pool is
    // found only if it is stored under exactly that element name.
    Element pools = QuickRegistry.getTree("/registry/connection-pools/jdbc/pools/", proxy);
    String oldPool = "hsql-upgraded";
    if (pools.getChild(oldPool) != null) {
      logProgress("old pool detected on " + proxy.getAlias() + ", deleting...");
      QuickRegistry.delete("/registry/connection-pools/jdbc/pools/" + oldPool, proxy);
    }
  }

  /**
   * Probes the listener of every server from DbServers.loadAll(true, false) at its full name and
   * port. A listener that is down is only a warning (blockUpgrade false), so it adds text but does
   * not stop the marker from being written.
   */
  private void checkListeners() throws PssInternalException {
    DbServers servers = DbServers.loadAll(true, false);
    for (DbServer server : servers) {
      boolean isListenerUp = new Verifier().isListenerUp(server.getFullName(), server.getPort());
      if (isListenerUp) {
        continue;
      }
      sanityError(false, "The Listener on server (" +
          server.getName() + ") is down. " +
          "If the server is no longer available, " +
          "uninstall it using the Installer before starting the upgrade.");
    }
  }

  /**
   * Tests every Oracle instance on all proxies by taking one pooled connection and returning it at
   * once.
   */
  private void checkOracleConnectionPools() throws PssInternalException {
    DbInstances instances = DbInstances.loadByTechnologyOnAllProxies(RegisteredProductOracle.TECHNOLOGY_ORACLE, false);
    for (DbInstance instance : instances) {
      checkOracleConnectionPool(instance);
    }
  }

  private void checkOracleConnectionPool(DbInstance instance) throws PssInternalException {
    logProgress("Checking connection to oracle instance " + instance.getNiceDescription());
    ConnectionManager manager = ConnectionManager.getInstance();
    // The pool name is the instance name, a dash, then the server name; for example, instance
    // "ORCL" on server "db1" uses pool "ORCL-db1".
    String pool = instance.getName() + "-" + instance.getServer().getName();
    try {
      Connection connection = manager.getConnection(pool);
      manager.freeConnection(connection);
    } catch (Exception e) {
      sanityError(false, "Unable to connect to oracle instance " + instance.getName()
          + " on server " + instance.getServer().getName() + ". " +
          "If the instance is no longer available, " +
          "uninstall it using the Installer before starting the upgrade. Connection Error is " + e.getMessage());
    }
  }

  /*
   * Detects a tablespace folder that was changed manually and no longer matches the one in the registry.
   */
  private void checkOracleTablespaceFolder() throws PssInternalException {
    // Only Oracle environments are checked. The folder and the database server name are both read
    // from the main proxy's registry under the path below.
    DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
    if (!new ProxyConfiguration(main).isOracleEnvironment()) {
      return;
    }
    String registryPath = "/registry/products/pw/focalpoint/database/";
    String folderInRegistry = QuickRegistry.getValue(registryPath + "tableSpaceFolder", main);
    String databaseServer = QuickRegistry.getValue(registryPath + "db_server", main);

    DbServer i3fpServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
    // A case-sensitive name match with the server where the main type is installed sends the path
    // to a local file-system test. Any other name falls back to asking the database where a data
    // file lives.
    if (databaseServer.equals(i3fpServer.getName())) {
      checkOracleTablespaceFolderLocally(folderInRegistry);
    } else {
      checkOracleTablespaceFolderUsingQuery(main, registryPath, folderInRegistry);
    }
  }

  /*
   * Used when the database is installed on the same server as I3FP, so the folder can be checked locally.
   */
  private void checkOracleTablespaceFolderLocally(String folderInRegistry)
      throws PssInternalException {
    // Only existence is tested, so a path that names a plain file also passes. A missing folder is
    // a blocking error.
    if (new File(folderInRegistry).exists()) {
      return;
    }

    sanityError(true, "Tablespaces folder " + folderInRegistry +
        " does not exist. In case you have manually moved the tablespaces to another folder," +
        " update the Precise registry with the new location");
  }

  /*
   * If the database is on another server we will try and get the folder using query.
   * First we take any tablespace in PMDB, than run a query that will give us the folder where the tablespace is stored.
   */
  private void checkOracleTablespaceFolderUsingQuery(DbProxy main, String registryPath, String folderInRegistry)
      throws PssInternalException {
    // Looks up the data files of the small tablespace named in the registry, and only the first
    // returned row is used.
    String smallTablespace = QuickRegistry.getValue(registryPath + "tab_small_tbs_name", main);
    String sql = "SELECT file_name as NAME FROM dba_data_files where tablespace_name = '" + smallTablespace + "' ";
    PwDbFreeQuery query = new PwDbFreeQuery(sql);
    Parameters row = query.getNextRow();
    if (row == null) {
      query.free();
      // No rows means the registry tablespace name is not known to the database. This throws
      // instead of calling sanityError, which aborts all remaining checks.
      throw new InfraException(null, "unable to find tablespace, SQL run is:\n" + sql);
    }
    String filePath = row.getParameterValue("NAME", true);
    query.free();
    // Both paths go through the same getStandardName(false, false) form before a case-insensitive
    // comparison, so only differences that survive that form count as a mismatch.
    String usedFolder = new EnhancedFile(filePath).getDirectory();
    usedFolder = new EnhancedFile(usedFolder).getStandardName(false, false);
    folderInRegistry = new EnhancedFile(folderInRegistry).getStandardName(false, false);
    if (usedFolder.equalsIgnoreCase(folderInRegistry)) {
      return;
    }
    sanityError(true, "Tablespaces folder " + folderInRegistry +
        " is different than the once used " + usedFolder + " . In case you have manually moved the tablespaces to another folder," +
        " update the Precise registry with the new location");
  }

  /*
   * Abort the upgrade if a node uses a proxy relay to FocalPoint and inform the user
   */
  private void checkProxyRelay() throws PssInternalException {
    // Skips the proxy that has the main type installed and every proxy without the relay flag.
    // Each remaining proxy adds its own blocking error, so several relaying nodes give several
    // messages.
    DbProxies proxies = DbProxies.loadAll(false);
    for (DbProxy proxy : proxies) {
      if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(proxy)) {
        continue;
      }
      if (!proxy.getRelayToMain()) {
        continue;
      }
      sanityError(true, "The following node was detected as using the Proxy relay to the FocalPoint: "
          + proxy.getAlias() + ". During the upgrade, open the firewall and clear the 'Proxy relay to the FocalPoint' check box, " +
          "or disconnect the node and upgrade it separately.");
    }

  }

  /**
   * Runs only when more than one proxy exists, taking a single proxy to be the main one alone. It
   * then requires the fixed hotfix update to be known and already applied to the main server.
   */
  private void checkHotfix() throws PssInternalException {
    DbProxies proxies = DbProxies.loadAll(false);
    if (proxies.size() == 1) { // only main
      return;
    }

    if (isLatestHotfixInstalled()) {
      return;
    }

    sanityError(true, "Install the latest 9.0.1 infra hotfix on the Precise FocalPoint before starting the upgrade process.");
  }

  private boolean isLatestHotfixInstalled()
      throws PssInternalException {
    // If the fixed update id is not among the known updates, it counts as not installed.
    UpdateId id = new UpdateId("IN_901_009");
    Update update = KnownUpdates.getInstance().getUpdate(id, false);
    if (update == null) {
      return false;
    }

    DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
    // A true result means the update still has to be installed on the main database server, so the
    // hotfix counts as missing.
    if (update.isServerRequireInstall(main, true)) {
      return false;
    }
    return true;
  }

  /*
   * checks for unsupported Web, DotNet and Oracle instances.
   */
  private void checkNonSupportedInstances() throws PssInternalException {
    // The web and .NET checks inspect configuration, while Oracle goes through the generic
    // registry version check on its collector installations.
    checkNonSupportedWebInstances();
    checkNonSupportedDotNetInstances();
    checkNonSupportedInstances(RegisteredProductOracle.TECHNOLOGY_ORACLE, RegisteredProductOracle.TYPE_COLLECTOR);
  }

  private void checkNonSupportedDotNetInstances() throws PssInternalException {
    DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(RegisteredProductDotNet.TECHNOLOGY_DOTNET, true);
    for (DbInstance dbInstance : dbInstances) {
      // Instances with a null vendor are skipped first, so equals is never called on null. Only an
      // exact, case-sensitive "SQL" vendor is flagged.
      if (dbInstance.getVendor() == null) {
        continue;
      }
      if (!dbInstance.getVendor().equals("SQL")) {
        continue;
      }
      sanityError(true, "An unsupported Micorsoft .NET instance was detected. Uninstall the following instance: "
          + dbInstance.getNiceDescription());
    }
  }

  private void checkNonSupportedWebInstances() throws PssInternalException {
    // The three web checks share one WebRegistry per instance, so a single instance can produce up
    // to three separate errors.
    DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(RegisteredProductWeb.TECHNOLOGY_WEB, true);
    for (DbInstance dbInstance : dbInstances) {
      WebRegistry registry = new WebRegistry(dbInstance);
      checkNonSupportedWebSapAbap(dbInstance, registry);
      checkNonSupportedWebSiebel(dbInstance, registry);
      checkNonSupportedWebClientCollector(dbInstance, registry);
    }
  }

  private void checkNonSupportedWebClientCollector(DbInstance dbInstance, WebRegistry registry)
      throws PssInternalException {
    final boolean includeGlobals = true;
    DbInstallations installations = dbInstance.getInstanceInstallations(includeGlobals).getInstallations();
    // Only instances with at least one dynamic instrumentation or instrumentation installation,
    // counting global ones, go on to the flag check.
    if (installations.filterByInstallationType(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION).size() == 0 &&
        installations.filterByInstallationType(RegisteredProductWeb.INSTALLATION_INSTRUMENTATION).size() == 0) {
      return;
    }
    String usePath = registry.getPathGeneral(includeGlobals) + "client-side/use-tomcat-client-collector-as-proxy";
    // A missing registry value defaults to "false", so an absent flag means the collector is not
    // used as a proxy. The value is compared ignoring case, so "TRUE" also counts.
    String use = QuickRegistry.getValueWithDefault(usePath, dbInstance.getServer().getProxy().getId(), "false");
    if (!use.equalsIgnoreCase("true")) {
      return;
    }
    sanityError(true, "The Web Client Collector used by the following Web instance is no longer supported: " +
        dbInstance.getNiceDescription()
        + ". Edit the instance and clear the 'Use the Precise for Web Client Collector as a proxy' check box, or uninstall the instance");
  }

  private void checkNonSupportedWebSiebel(DbInstance dbInstance, WebRegistry registry)
      throws PssInternalException {
    final boolean includeGlobals = true;
    String applicationPath = registry.getPathGeneral(includeGlobals) + "general/application";
    String application = QuickRegistry.getValueWithDefault(applicationPath, dbInstance.getServer().getProxy().getId(), "");
    // Only Siebel-typed instances continue. An instance is flagged only when it also has at least
    // one dynamic instrumentation installation, global ones included.
    if (!WebApplicationTypeEnum.SIEBEL.equals(application)) {
      return;
    }
    // check if current WEB instance is monitored by Client side collector agent (dynamic instrumentation)
    DbInstallations clientSide = dbInstance.getInstanceInstallations(true).getInstallations()
        .filterByInstallationType(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION);
    if (clientSide.size() == 0) {
      return;
    }
    sanityError(true, "Unsupported Siebel WEB instance client side monitoring was detected. Uninstall the following instance client-side" +
        " monitoring: " + dbInstance.getNiceDescription());
  }

  private void checkNonSupportedWebSapAbap(DbInstance dbInstance, WebRegistry registry) throws PssInternalException {
    final boolean includeGlobals = true;
    String typePath = registry.getPathGeneral(includeGlobals) + "general/web-server-type";
    // Unlike the other two web checks, this read has no default value. Only the SAP ABAP web
    // server type is flagged.
    String type = QuickRegistry.getValue(typePath, dbInstance.getServer().getProxy());
    if (!WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {
      return;
    }
    sanityError(true, "An unsupported WEB SAP ABAP instance was detected. Uninstall the following instance: "
        + dbInstance.getNiceDescription());
  }

  /**
   * For each instance of the given technology, takes the first installation of the given component
   * type and checks the version recorded for it in the registry.
   */
  private void checkNonSupportedInstances(TechnologyCode technology, ComponentInstallationType type) throws PssInternalException {
    logProgress("Check unsupported instance for the following technology: " + technology.getResourceTextSafe());
    DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(technology, true);

    for (DbInstance dbInstance : dbInstances) {
      DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true).filterByComponentType(type);

      // Only the first matching installation is examined, so an instance with several collectors
      // is checked once.
      DbInstallation dbInstallation = dbInstanceInstallations.getFirst().getInstallation();

      checkNonSupportedInstances(dbInstance, dbInstallation);
    }
  }

  /**
   * The version is read from the registry of the proxy that owns the installation's server, which
   * can differ from the instance's own server.
   */
  private void checkNonSupportedInstances(DbInstance dbInstance, DbInstallation dbInstallation)
      throws PssInternalException {
    logProgress("Checking instance: " + dbInstance.getNiceDescription());

    TechnologyCode technologyCode = dbInstance.getTechnology().getTechnologyCode();
    String path = getVersionPath(dbInstance, dbInstallation);
    String version = QuickRegistry.getValue(path, dbInstallation.getServer().getProxy());
    // For Oracle the threshold is "9.99999"; any other technology throws from
    // getDesupportedVersion.
    String desupportedVersion = getDesupportedVersion(technologyCode, version);
    if (!isDesupported(version, desupportedVersion)) {
      return;
    }
    sanityError(
        true,
        "An unsupported instance was detected. Uninstall the following instance: "
            + technologyCode.getResourceTextSafe() + " instance,  version "
            + version + " on server " + dbInstance.getServer().getName()
            + ", monitored on server "
            + dbInstallation.getServer().getName() + ", requires a version not lower than "
            + desupportedVersion);
  }

  /**
   * Returns the threshold for Oracle only and throws InfraException for any other technology.
   */
  private String getDesupportedVersion(TechnologyCode technology, String version)
      throws PssInternalException {
    version = trimVersionPrefix(version);
    if (technology.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
      return "9.99999";
    }

    // No other technology is potentially with old collector
    throw new InfraException(null, "Invalid technology: " + technology);
  }

  /**
   * Trims whitespace, then strips leading zeros but keeps at least one character: "  0010.2"
   * becomes "10.2" and "000" becomes "0".
   */
  private String trimVersionPrefix(String version) {
    version = version.trim();
    while (version.length() > 1 && version.startsWith("0")) {
      version = version.substring(1);
    }
    return version;
  }

  /**
   * Builds the Oracle version path from the installation's server name and the instance name; for
   * example, server "db1" and instance "ORCL" give
   * "/registry/instances/oracle/db1/ORCL/connection/version". Any other technology throws.
   */
  private String getVersionPath(DbInstance dbInstance, DbInstallation dbInstallation)
      throws PssInternalException {

    TechnologyCode technology = dbInstance.getTechnology().getTechnologyCode();
    String server = dbInstallation.getServer().getName();
    String name = dbInstance.getName();

    if (technology.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
      return "/registry/instances/oracle/" + server + "/" + name + "/connection/version";
    }
    throw new InfraException(null, "Invalid technology: " + technology);
  }

  private boolean isDesupported(String version, String desupportedVersion)
      throws PssInternalException {
    String versionInternal = makeVersion(version);
    String desupportedInternal = makeVersion(desupportedVersion);
    if (versionInternal.compareTo(desupportedInternal) > 0) {
      return false;
    }
    return true;

  }

  /**
   * Splits on dots into exactly six sections and left-pads each with zeros to six characters,
   * prefixing each with a space. Missing sections become "000000", so "9.2" becomes " 000009
   * 000002 000000 000000 000000 000000". Any text after the sixth section is dropped. Equal widths
   * make string order match numeric order for digit sections.
   */
  private String makeVersion(String version)
      throws PssInternalException {
    String result = "";
    for (int sectionIndex = 0; sectionIndex < 6; sectionIndex++) {
      String section;
      int position = version.indexOf('.');
      if (position == -1) {
        section = version;
        version = "";
      } else {
        section = version.substring(0, position);
        version = version.substring(position + 1);
      }

      section = "000000" + section;
      // Keeps the rightmost six characters, so a seven-digit section such as "1234567" becomes
      // "234567".
      section = section.substring(section.length() - 6, section.length());

      result = result + " " + section;
    }

    return result;
  }

  /**
   * Lists environment names that take part in a non-deleted connection as consumer or producer.
   * Any result at all raises one blocking error naming them.
   */
  private void checkNonSupportedEnvironment() throws PssInternalException {
    // UNION removes names that appear on both sides, so each environment is listed once.
    String sql = "select INEN_NAME from PS_INEN_ENVIRONMENT "
        + "join PS_INEC_ENVS_CONNECTION on INEN_ID = INEC_CONSUMER_INEN_ID "
        + "and INEC_DELETED = 'F' and INEN_DELETED = 'F' "
        + "union "
        + "select INEN_NAME from PS_INEN_ENVIRONMENT "
        + "join PS_INEC_ENVS_CONNECTION on INEN_ID = INEC_PRODUCER_INEN_ID "
        + "and INEC_DELETED = 'F' and INEN_DELETED = 'F'";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    LinkedList<String> environments = new LinkedList<String>();
    // getNext returns null after the last row, which ends the loop.
    while (true) {
      row = query.getNext();
      if (row == null) {
        break;
      }
      String name = row.get("INEN_NAME");
      environments.add(name);
    }
    query.free();
    if (environments.size() == 0) {
      return;
    }
    String list = new EnhancedSet<String>(environments).toNiceString();
    sanityError(true, "You have Precise for Tuxedo configured for the environments below. "
        + "Uninstall Precise for Tuxedo from the following environments: " + list);
  }

  /**
   * Runs only when the local database server's proxy is a SQL Server environment. It passes when
   * DBUtility reports partitions in use on the "pw" connection; otherwise it raises the blocking
   * edition error.
   */
  private void checkSqlEnterprise() throws PssInternalException {
    DbProxy proxy = new SiteConfigParms().getLocalDbServer().getProxy();
    if (!new ProxyConfiguration(proxy).isSqlServerEnvironment()) {
      return;
    }
    DBUtility dbUtill = DBUtility.handlerFactory("mssql");
    // A failure to get the connection happens outside the try below and propagates unwrapped,
    // aborting the remaining checks.
    Connection connection = ConnectionManager.getInstance().getConnection("pw");
    try {
      try {
        if (dbUtill.isUsedPartition(connection)) {
          // Returning here still runs the finally block, so the connection is always handed back.
          return;
        }
      } finally {
        ConnectionManager.getInstance().freeConnection(connection);
      }
    } catch (Exception e) {
      // Errors from the partition check or from freeing the connection are wrapped and rethrown,
      // which also aborts the remaining checks.
      throw new InfraException(e, "unable to check partition");
    }
    sanityError(true, "Upgrade is enabled only for PMDB on SQL Server Enterprise Edition.");
  }

  private void checkAllFrameworkAgentsOnTheServer()
      throws PssInternalException {
    // Finds every server that has an installation of the TYPE_FOCAL installation code for its
    // product, then requires four other focal components on each of those same servers.
    ComponentInstallationTypeI3fp type = RegisteredProductInfrastructure.TYPE_FOCAL;
    DbServers dbServers = DbInstallations.loadByTypeGlobal(type.getInstallationCode(), false)
        .filterByProduct(type.getProductCode()).getServers();

    // Each server can add up to four blocking errors, one for each missing component.
    for (DbServer dbServer : dbServers) {
      checkAllFocalOnServer(dbServer);
    }
  }

  private void checkNonSupportedInstallations() throws PssInternalException {
    // Five add-on installation types are checked. Each type found anywhere yields one blocking
    // error that names all servers holding it.
    checkNonSupportedInstallation(RegisteredProductSqlServer.TYPE_HITACHI);
    checkNonSupportedInstallation(RegisteredProductOracle.TYPE_HITACHI);
    checkNonSupportedInstallation(RegisteredProductOracle.TYPE_SHARK);
    checkNonSupportedInstallation(RegisteredProductOracle.TYPE_VERITAS_STORAGE);
    checkNonSupportedInstallation(RegisteredProductWeb.TYPE_INSTRUMENTATION);
  }

  private void checkNonSupportedInstallation(ComponentInstallationType type)
      throws PssInternalException {
    DbInstallations installations = DbInstallations.loadByTypeGlobal(type.getInstallationCode(), true);
    if (installations.size() == 0) {
      return;
    }
    DbServers servers = installations.getServers();
    String message = "Unsupported installation add-ons have been detected. Uninstall the add-ons and rerun the upgrade process for the following installation: " + type.getNiceTranslation(UiLanguage.DEFAULT) + " on servers "
        + servers.getNamesList();
    sanityError(true, message);
  }

  /**
   * The shared message is prefixed with the name of the missing component, so each error says
   * which one is absent.
   */
  private void checkAllFocalOnServer(DbServer dbServer)
      throws PssInternalException {
    String message = " Focalpoint must be installed on the server "
        + dbServer.getName() + "(" + dbServer.getProxy().getAlias() + ")"
        + ". Move the FocalPoint to the server and rerun the upgrade process.";
    if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbServer, false)) {
      sanityError(true, "PMDB" + message);
    }
    if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbServer, false)) {
      sanityError(true, "Alerts" + message);
    }
    if (!RegisteredProductForesight.TYPE_FOCAL.isInstalled(dbServer, false)) {
      sanityError(true, "Foresight" + message);
    }
    if (!RegisteredProductInsight.TYPE_FOCAL.isInstalled(dbServer, false)) {
      sanityError(true, "Insight" + message);
    }
  }

  /**
   * Reads the patch rules from "UpgradeTo95Verifier.xml" through XmlBuilder and evaluates every
   * patch child element of its root.
   */
  private void checkPatches()
      throws PssInternalException {
    logProgress("Checking required updates");

    XmlBuilder xmlBuilder = new XmlBuilder("UpgradeTo95Verifier.xml");
    Element root = xmlBuilder.getRoot();

    for (Element patch : XMLUtility.getChildren(root, "patch")) {
      checkPatch(patch);
    }

  }

  /**
   * When new-patch is set, the new update is required if no other condition is given, if the
   * listed old update is installed, or if the listed product is installed. When new-patch is empty
   * or missing, an installed old update with no replacement only produces a warning.
   */
  private void checkPatch(Element patch) throws PssInternalException {
    String newId = patch.getAttributeValue("new-patch");
    String product = patch.getAttributeValue("existing-product");
    String existingId = patch.getAttributeValue("old-patch");
    String before = patch.getAttributeValue("required-before-upgrade");

    if (newId != null && newId.length() != 0) {
      if (product == null && existingId == null) {
        addUpdateRequired(before, newId);
        return;
      }
      // Reaching here means existing-product is absent and old-patch is present.
      if (product == null) {
        if (isUpdateInstalled(existingId)) {
          addUpdateRequired(before, newId);
        }
        return;
      }
      // When existing-product is given, the old-patch attribute is not consulted at all.
      if (isProductInstalled(product)) {
        addUpdateRequired(before, newId);
        return;
      }
      return;
    }

    if (!isUpdateInstalled(existingId)) {
      return;
    }

    // Non-blocking, so the marker can still be written even though this text is printed.
    sanityError(false, "Update " + existingId +
        " has no fix in v9.5. Contact Customer Support before starting the upgrade process.");

  }

  /**
   * A required-before-upgrade value of "true", in any case, raises a blocking error now. Any other
   * value, or none, only records the id for the recommended list that printResult prints.
   */
  private void addUpdateRequired(String before, String id) throws PssInternalException {
    if (before != null && before.equalsIgnoreCase("true")) {
      sanityError(true, "Update " + id + " should be installed before starting the upgrade process.");
    } else {
      m_updates.add(id);
    }
  }

  /**
   * Counts non-deleted update rows with this code. The count is compared as a string, so "0" means
   * not installed and any other value means installed.
   */
  private boolean isUpdateInstalled(String update)
      throws PssInternalException {

    String sql = "select count(*) as AMOUNT " +
        "from PS_INUI_UPDATE " +
        "where INUI_DELETED = 'F' " +
        "and INUI_CODE='" + update + "'";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);
    HashMap<String, String> row = new HashMap<String, String>();
    row = query.getNext();
    String amount = row.get("AMOUNT");
    query.free();
    if (amount.equals("0")) {
      return false;
    }
    return true;
  }

  /**
   * Same count test as isUpdateInstalled, applied to non-deleted installations of the given
   * product code.
   */
  private static boolean isProductInstalled(String product)
      throws PssInternalException {
    String sql = "select count(*) as AMOUNT " +
        "from PS_INLL_INSTALLATION " +
        "where INLL_DELETED = 'F' " +
        "and INLL_INPR_CODE='" + product + "'";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);
    HashMap<String, String> row = new HashMap<String, String>();
    row = query.getNext();
    String amount = row.get("AMOUNT");
    query.free();
    if (amount.equals("0")) {
      return false;
    }
    return true;
  }

  /**
   * Scans the command lines of running processes for a fixed set of substrings and stops at the
   * first match. Processes with an empty or null command line are skipped. A match only produces a
   * warning.
   */
  private void checkAntiVirus() throws PssInternalException {
    logProgress("Checking antivirus");
    boolean found = false;
    OsProcessesByInsight processes = new OsProcessesByInsight();
    for (OsProcessByInsight process : processes.getProcesses().values()) {
      String commandLine = process.getCommandLine();
      if (new EnhancedString(commandLine).isEmptyOrNull()) {
        continue;
      }
      // Lowercasing first makes the substring match ignore case.
      commandLine = EnhancedString.lower(commandLine);
      if (commandLine.contains("avgemc") || commandLine.contains("avgw") || commandLine.contains("avgamsvr")
          || commandLine.contains("mcshield") || commandLine.contains("mcvsescn")) {
        found = true;
        break;
      }
    }

    if (!found) {
      return;
    }

    sanityError(false, "Antivirus software has been detected on the current server. You may encounter locked file errors and a slow file transfer rates. It is recommended to stop the antivirus software for the duration of the upgrade process.");
  }

  /**
   * Scans both registry roots recursively before deciding, so every finding from both trees ends
   * up in one blocking error.
   */
  private void checkRegistry() throws PssInternalException {
    checkRegistry("./products/i3fp/registry");
    checkRegistry("./products/i3fp/main/registry_proxies");
    if (m_registryCorruption.equals("")) {
      return;
    }
    sanityError(true, "Some of the Precise registry files are corrupted. " +
        "Generate support files and contact Precise Technical Support. Corrupt file(s): (" + m_registryCorruption + ")");
  }

  /**
   * The single sink for check results. A warning (false) is still appended, so it counts toward
   * the "not ready" verdict and the throw in non-verifier mode, but it leaves the marker allowed.
   */
  private void sanityError(boolean blockUpgrade, String message) throws PssInternalException {
    if (blockUpgrade) {
      m_allowUpgrade = false;
    }
    m_allErrors = m_allErrors + message + "\n";
  }

  private void checkPendingActionItems() throws PssInternalException {
    // Any pending action item, even one, blocks the upgrade.
    if (ActionItems.getPendingItems().getSize() == 0) {
      return;
    }
    sanityError(true, "Pending action items have been detected in your installation. Complete all pending action items before starting the upgrade process.");
  }

  /**
   * Finds distinct role names that have the permission row with these fixed ids, are assigned to
   * at least one non-deleted user-role row, and whose resource context does not match the LIKE
   * pattern. In that pattern % is a wildcard while * and . are literal characters.
   */
  private void checkUserSpecificEnvironment() throws PssInternalException {
    String sql = "select distinct INRO_NAME from PS_INRP_ROLES_PERMISSIONS "
        + "join PS_INRO_ROLES on INRO_ID = INRP_INRO_ID and INRO_DELETED = 'F' "
        + "join PS_INUR_USERS_ROLES on INUR_INRO_ID = INRO_ID and INUR_DELETED = 'F' "
        + "where INRP_INPE_ID = 101 and INRP_INOP_ID = 152 "
        + "and INRP_DELETED = 'F' and INRP_RESOURCE_CONTEXT not like '%.*.%.*.*'";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    LinkedList<String> roles = new LinkedList<String>();
    while (true) {
      row = query.getNext();
      if (row == null) {
        break;
      }
      String name = row.get("INRO_NAME");
      roles.add(name);
    }
    query.free();
    if (roles.size() == 0) {
      return;
    }
    String list = new EnhancedSet<String>(roles).toNiceString();
    sanityError(true, "Roles defined with monitor view permissions using AppTier, instance or technology scopes have been detected. "
        + "Change the role definitions to use the environment scope instead for the following roles: " + list);

  }

  /**
   * Reads the free space, in kilobytes, of the main server's installation folder.
   */
  private void checkDiskSpace() throws PssInternalException {
    DbServer server = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
    FilesHandler files = new FilesHandler(server);
    long space = files.freeSpaceKilobytes(server.getInstallationFolder());
    // 3 * 1024 * 1024 is 3,145,728 KB, which is 3 GB. Free space must be strictly greater, so
    // exactly 3 GB fails.
    if (space > 3 * 1024 * 1024) {
      return;
    }
    sanityError(true, "There is insufficient disk space to continue with the upgrade process. Required disk space: 3GB. Free some disk space on your Precise FocalPoint server and continue with the upgrade process.");
  }

  /**
   * Requires the PW focal component on the main proxy. If it is missing, a blocking error is
   * raised and no connection is attempted.
   */
  private void checkPwConnectionPool()
      throws PssInternalException {
    DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
    if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy)) {
      sanityError(true, "The PMDB must be installed. Install all framework agents and continue with the upgrade process");
      return;
    }
    logProgress("Performing PMDB connection check");
    ConnectionManager manager = ConnectionManager.getInstance();
    try {
      Connection connection = manager.getConnection("pw");
      manager.freeConnection(connection);
    } catch (Exception e) {
      // Any failure to get or return a "pw" connection is blocking.
      sanityError(true, "Unable to connect to the PMDB database. Verify that the PMDB and its Listener are up and running.");
    }
  }

  /**
   * Order matters here. Tiers without an environment are deleted, along with their instance links,
   * before checkDbInstanceAppTier looks for broken links. Installations without a server are
   * deleted before the connection cleanup, so their connections are removed too. Connection
   * cleanup runs before checkInstanceWithoutInstallation, so instances left bare are reported. The
   * deletes are physical row deletes, not DELETED flag updates.
   */
  private void checkDb() throws PssInternalException {
    checkDbAppTierEnvironment();
    checkDbInstanceAppTier();
    checkDbInstanceServer();
    checkDbInstallationServer();
    checkDbInicInstance();
    checkDbInicInstallation();
    checkDbInidMinor();
    checkDbInidMajor();
    checkDbInstanceSla();
    checkDbDownTime();
    updateEmptyInstances();
    checkInstanceWithoutInstallation();
    if (m_dbCorruption.equals("")) {
      return;
    }
    // All unrepairable problems collected by the steps above go into this one blocking error.
    sanityError(true, "The Main databse of your Precise 9.0.1 installation is corrupt, " +
        "Generate support files and contact Precise Customer Support. Problems detected: (" + m_dbCorruption + ")");
  }

  /**
   * Renames every instance whose name is an empty string to 'EMPTY' and stamps its update time
   * with the database's nowgmt(). It runs on every call and never reports anything.
   */
  private void updateEmptyInstances() throws PssInternalException {
    logProgress("update empty instances");
    String sql = "update PS_INCE_INSTANCE " +
        "set INCE_NAME = 'EMPTY', INCE_UPDATE_TIME = nowgmt() " +
        "where INCE_NAME = ''";
    // The query object is freed right after construction, and no rows are read from it.
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Walks the path recursively and returns the root element name of each readable XML file, or
   * null for directories, non-XML files, excluded paths and unreadable files. The logger test is a
   * substring match, so the whole logger subtree is skipped.
   */
  private String checkRegistry(String path) throws PssInternalException {
    logProgress("Performing registry check on the following path: " + path);
    if (path.indexOf("products/i3fp/registry/products/infrastructure/logger") != -1) {
      // logger definitions are excluded from the check
      return null;
    }

    File file = new File(path);

    if (file.isDirectory()) {
      // Root names are compared only among entries of the same directory, so clashes between files
      // in different directories are not detected.
      HashMap<String, String> names = new HashMap<String, String>();
      String[] files = file.list();
      for (int i = 0; i < files.length; i++) {
        String fullName = path + "/" + files[i];
        String root = checkRegistry(fullName);
        if (root != null) {
          // The first file seen with a given root name is remembered. Each later file in the same
          // directory with that root adds a line naming both files.
          if (names.containsKey(root)) {
            String other = names.get(root);
            m_registryCorruption = m_registryCorruption +
                "The following two registry files have the same root element: (" + fullName + ") , (" +
                other + ")\n";
          } else {
            names.put(root, fullName);
          }
        }
      }
      return null;
    }
    // Files that do not end in .xml, in any case, are ignored and can never clash.
    if (!path.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
      return null;
    }

    // A space in the path is recorded as corruption, but the file is still parsed. A path with a
    // space that also fails to parse is therefore listed twice.
    if (path.indexOf(" ") != -1) {
      m_registryCorruption = m_registryCorruption + path + "\n";
    }

    try {
      XmlBuilder xmlBuilder = new XmlBuilder(path);
      Element root = xmlBuilder.getRoot();
      return root.getName();
    } catch (PssInternalException e) {
      m_registryCorruption = m_registryCorruption + path + "\n";
      return null;
    }
  }

  /**
   * Physically deletes downtime rules and calendar rows whose instance is missing or flagged as
   * deleted. Nothing is added to the corruption text.
   */
  private void checkDbDownTime()
      throws PssInternalException {
    logProgress("Removing downtime");
    String sql = "delete from PS_INDR_DOWNTIME_RULES " +
        "where not exists " +
        "(select 'a' from PS_INCE_INSTANCE where INCE_ID = INDR_INCE_ID and INCE_DELETED = 'F')";
    new I3DbFreeQuery(sql).free();

    sql = "delete from PS_INDC_DOWNTIME_CALENDAR " +
        "where not exists " +
        "(select 'a' from PS_INCE_INSTANCE where INCE_ID = INDC_INCE_ID and INCE_DELETED = 'F')";
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Deletes, one id at a time, each non-deleted SLA availability definition whose instance is
   * missing or flagged as deleted.
   */
  private void checkDbInstanceSla() throws PssInternalException {
    logProgress("Checking instance SLA availability");
    String sql = "select INVD_ID from PS_INVD_SLA_AVL_DEFS " +
        "left join PS_INCE_INSTANCE on INVD_INCE_ID = INCE_ID " +
        "where INVD_DELETED = 'F' and (INCE_ID is null  or INCE_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String id = row.get("INVD_ID");
      logProgress("Removing instance SLA ID (" + id + ") since it has no instance.");
      deleteSla(id);
    }
    query.free();
  }

  private void deleteSla(String id) throws PssInternalException {
    logProgress("Deleting SLA availability " + id);
    String sql = "delete from PS_INVD_SLA_AVL_DEFS where INVD_ID = " + id;
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Removes dependency rows whose major instance is missing or deleted. After each removal it
   * checks that the minor instance still has some dependency row. This runs after
   * checkDbInidMinor, so rows already removed there are not seen here.
   */
  private void checkDbInidMajor() throws PssInternalException {
    logProgress("Checking major INID");
    String sql = "select INID_MAJOR_INCE_ID,INID_MINOR_INCE_ID from PS_INID_INSTANCE_DEPENDENCY "
        + "left join PS_INCE_INSTANCE on INID_MAJOR_INCE_ID = INCE_ID "
        + "where INID_DELETED = 'F' and (INCE_ID is null  or INCE_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String major = row.get("INID_MAJOR_INCE_ID");
      String minor = row.get("INID_MINOR_INCE_ID");
      logProgress("Removing instance dependency major ID (" + major + ") and minor ID (" + minor
          + ") since it has no major instance");
      deleteInid(major, minor);
      checkDbVerifyMinorHasMajor(minor);
    }
    query.free();
  }

  private void checkDbVerifyMinorHasMajor(String minor)
      throws PssInternalException {
    // Counts the remaining non-deleted dependency rows for the minor instance. A count of "0" adds
    // corruption text; note that no newline is appended after it, unlike the other entries.
    String sql = "select count(*) as AMOUNT from PS_INID_INSTANCE_DEPENDENCY "
        + "where INID_DELETED = 'F' and INID_MINOR_INCE_ID = " + minor;
    I3DbFreeQuery query = new I3DbFreeQuery(sql);
    HashMap<String, String> row = new HashMap<String, String>();
    row = query.getNext();
    String amount = row.get("AMOUNT");
    if (amount.equals("0")) {
      m_dbCorruption = m_dbCorruption + "Instance: (" + minor + ") remained without major instance";
    }
    query.free();
  }

  /**
   * Removes dependency rows whose minor instance is missing or deleted. It does no follow-up
   * check, because the orphan in this case is the minor side itself.
   */
  private void checkDbInidMinor()
      throws PssInternalException {
    logProgress("Checking minor INID");
    String sql = "select INID_MAJOR_INCE_ID,INID_MINOR_INCE_ID from PS_INID_INSTANCE_DEPENDENCY "
        + "left join PS_INCE_INSTANCE on INID_MINOR_INCE_ID = INCE_ID "
        + "where INID_DELETED = 'F' and (INCE_ID is null  or INCE_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String major = row.get("INID_MAJOR_INCE_ID");
      String minor = row.get("INID_MINOR_INCE_ID");
      logProgress("Removing instance dependency major ID (" + major + ") and minor ID (" + minor
          + ") since it has no minor instance");
      deleteInid(major, minor);
    }
    query.free();
  }

  /**
   * Deletes every row for this major and minor pair, whatever its DELETED flag.
   */
  private void deleteInid(String major, String minor)
      throws PssInternalException {
    logProgress("Delete INID major ID (" + major + ") minor ID (" + minor + ")");
    String sql = "delete from PS_INID_INSTANCE_DEPENDENCY where"
        + " INID_MAJOR_INCE_ID = " + major
        + " and INID_MINOR_INCE_ID = " + minor;
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Finds non-deleted application tiers whose environment is missing or flagged as deleted, and
   * deletes each one.
   */
  private void checkDbAppTierEnvironment()
      throws PssInternalException {
    logProgress("Checking tier environment");
    String sql = "select INAP_ID from PS_INAP_APP_TIER "
        + "left join PS_INEN_ENVIRONMENT on INAP_INEN_ID = INEN_ID "
        + "where INAP_DELETED = 'F' and (INEN_ID is null  or INEN_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String id = row.get("INAP_ID");
      logProgress("removing apptier id (" + id + ") since it has no environment");
      deleteApptier(id);
    }
    query.free();
  }

  /**
   * Deletes the tier row and then every instance-tier link to it. Because of this,
   * checkDbInstanceAppTier, which runs next, does not report those links.
   */
  private void deleteApptier(String id)
      throws PssInternalException {
    logProgress("Deleting tier " + id);
    String sql = "delete from PS_INAP_APP_TIER where INAP_ID = " + id;
    new I3DbFreeQuery(sql).free();

    logProgress("Deleting instance tier " + id);
    sql = "delete from PS_INII_INSTANCE_APPTIER where INII_INAP_ID = " + id;
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Removes instance-installation connections whose installation is missing or deleted. It runs
   * after checkDbInstallationServer, so connections to installations deleted there are caught
   * here.
   */
  private void checkDbInicInstallation()
      throws PssInternalException {
    logProgress("Checking INIC installation");
    String sql = "select INIC_INCE_ID ,INIC_INLL_ID from PS_INIC_INST_CONNECTION "
        + "left join PS_INLL_INSTALLATION on INIC_INLL_ID = INLL_ID "
        + "where INIC_DELETED = 'F' and (INLL_ID is null  or INLL_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String instance = row.get("INIC_INCE_ID");
      String installation = row.get("INIC_INLL_ID");
      logProgress("Removing connection instance ID (" + instance + ") and installation ID (" + installation
          + ") since it has no installation");
      deleteInic(instance, installation);

    }
    query.free();
  }

  /**
   * Removes instance-installation connections whose instance is missing or flagged as deleted.
   */
  private void checkDbInicInstance()
      throws PssInternalException {
    logProgress("Checking INIC instance");
    String sql = "select INIC_INCE_ID,INIC_INLL_ID from PS_INIC_INST_CONNECTION "
        + "left join PS_INCE_INSTANCE on INIC_INCE_ID = INCE_ID "
        + "where INIC_DELETED = 'F' and (INCE_ID is null  or INCE_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String instance = row.get("INIC_INCE_ID");
      String installation = row.get("INIC_INLL_ID");
      logProgress("Removing connection instance ID (" + instance + ") and installation ID (" + installation
          + ") since it has no instance");
      deleteInic(instance, installation);
    }
    query.free();
  }

  /**
   * Reports, without repairing, each non-deleted instance that lacks a non-deleted connection to a
   * non-deleted installation. It runs after the connection cleanups, so instances left bare by
   * them are included.
   */
  private void checkInstanceWithoutInstallation()
      throws PssInternalException {
    logProgress("Checking instance without installation");
    String sql = "select INCE_ID from PS_INCE_INSTANCE where INCE_DELETED = 'F' and not exists ( " +
        "select '1' from PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION where " +
        "INCE_ID = INIC_INCE_ID and INLL_ID = INIC_INLL_ID and INLL_DELETED = 'F' and INIC_DELETED = 'F' )";

    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String instance = row.get("INCE_ID");
      m_dbCorruption = m_dbCorruption + "Instance id (" + instance + ") has no connected installation\n";
    }
    query.free();
  }

  private void deleteInic(String instance, String installation)
      throws PssInternalException {
    logProgress("Deleting INIC instance ID (" + instance + ") installation ID (" + installation + ")");
    // Deletes all rows for the pair, whatever their DELETED flag.
    String sql = "delete from PS_INIC_INST_CONNECTION where "
        + "INIC_INCE_ID = " + instance + " and INIC_INLL_ID = " + installation;
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Reports only: each non-deleted instance whose server machine row is missing or flagged as
   * deleted.
   */
  private void checkDbInstanceServer()
      throws PssInternalException {
    logProgress("Checking instance server");
    String sql = "select INCE_ID from PS_INCE_INSTANCE "
        + "left join PS_INSM_SERVER_MACHINE on INCE_INSM_ID = INSM_ID "
        + "where INCE_DELETED = 'F' and (INSM_ID is null  or INSM_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String id = row.get("INCE_ID");
      m_dbCorruption = m_dbCorruption + "Instance id(" + id + ") server is deleted or not exists\n";
    }
    query.free();
  }

  /**
   * Reports only: each instance-tier link whose tier is missing or deleted. Links to tiers removed
   * earlier by checkDbAppTierEnvironment are already gone.
   */
  private void checkDbInstanceAppTier()
      throws PssInternalException {
    logProgress("Checking instance tier");
    String sql = "select INII_INCE_ID from PS_INII_INSTANCE_APPTIER "
        + "left join PS_INAP_APP_TIER on INII_INAP_ID = INAP_ID "
        + "where INII_DELETED = 'F' and (INAP_ID is null  or INAP_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String id = row.get("INII_INCE_ID");
      m_dbCorruption = m_dbCorruption + "Instance ID (" + id + ") tier is deleted or not exist\n";
    }
    query.free();
  }

  /**
   * Installations whose server is missing or deleted are deleted here rather than reported.
   */
  private void checkDbInstallationServer()
      throws PssInternalException {
    logProgress("Checking installation server");
    String sql = "select INLL_ID from PS_INLL_INSTALLATION "
        + "left join PS_INSM_SERVER_MACHINE on INLL_INSM_ID = INSM_ID "
        + "where INLL_DELETED = 'F' and (INSM_ID is null  or INSM_DELETED = 'T')";
    I3DbFreeQuery query = new I3DbFreeQuery(sql);

    HashMap<String, String> row = new HashMap<String, String>();
    while ((row = query.getNext()) != null) {
      String id = row.get("INLL_ID");
      logProgress("Removing installation ID (" + id + ") since it has no server");
      deleteInstallation(id);
    }
    query.free();
  }

  /**
   * Only the installation row is removed. Its connection rows are cleaned up later by
   * checkDbInicInstallation.
   */
  private void deleteInstallation(String id)
      throws PssInternalException {
    logProgress("Delete installation " + id);
    String sql = "delete from PS_INLL_INSTALLATION where INLL_ID = " + id;
    new I3DbFreeQuery(sql).free();
  }

  /**
   * Prefixes the message with a timestamp and " Info: " and writes it to
   * logs/infra.pre_upgrade_sanity.out, relative to the working directory, in both modes. The
   * console copy is printed only in verifier mode.
   */
  private void logProgress(String message) throws PssInternalException {
    message = new EnhancedTime().getTimeForTextMessage() + " Info: " + message + "\n";
    new EnhancedFile("logs/infra.pre_upgrade_sanity.out").createWithData(message, true);
    if (m_verifierMode) {
      System.out.println(message);
    }
  }

  /**
   * Checks each proxy from DbProxies.loadAll(true) for uninstall lists whose listed DDML files are
   * still present.
   */
  private void checkDeletedDdmlFiles() throws PssInternalException {
    DbProxies proxies = DbProxies.loadAll(true);
    for (DbProxy proxy : proxies) {
      checkDeletedDdmlFiles(proxy);
    }
  }

  private void checkDeletedDdmlFiles(DbProxy proxy)
      throws PssInternalException {
    checkDeletedDdmlFiles(proxy, BaseSchemaInstaller.DDMLS_FOLDER);
    // The registry subtree may be missing, which gives null. A missing subtree or a missing "PW"
    // child means only the base DDML folder is scanned.
    Element ddmls = QuickRegistry.getTree("/registry/products/infrastructure/update/ddmls", proxy, false);
    if (ddmls == null) {
      return;
    }

    String lastDDMLSUpgradeFolder = ddmls.getChildText("PW");
    if (lastDDMLSUpgradeFolder == null) {
      return;
    }
    // For example, a "PW" value of "901" gives "products/dbms/files/tables_definition_901/". The
    // trailing slash matters because file names are appended directly to this folder.
    String lastUpgradeDisrectoryFullPAth = "products/dbms/files/tables_definition_" + lastDDMLSUpgradeFolder + "/";
    checkDeletedDdmlFiles(proxy, lastUpgradeDisrectoryFullPAth);
  }

  private void checkDeletedDdmlFiles(DbProxy proxy, String folderName)
      throws PssInternalException {
    logProgress("Checking uninstalled ddmls on proxy " + proxy.getAlias() + " folder " + folderName);
    // Files are reached through FilesHandler on the server where TYPE_FOCAL is installed for this
    // proxy.
    DbServer server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);
    FilesHandler filesHandler = new FilesHandler(server);
    Files filesObj = filesHandler.listFiles(folderName);
    ArrayList<String> uninstallDdmls = getUninstalledDdmls(filesObj);
    for (String uninstallFile : uninstallDdmls) {
      printUninstalledDdml(uninstallFile, server, folderName);
    }
  }

  /**
   * Returns the file names whose key ends with "ddmls.xml.uninstall", matched case-sensitively.
   */
  private ArrayList<String> getUninstalledDdmls(Files files)
      throws PssInternalException {
    ArrayList<String> uninstallDdmls = new ArrayList<String>();
    for (String fileName : files.getFiles().keySet()) {
      if (fileName.endsWith("ddmls.xml.uninstall")) {
        uninstallDdmls.add(fileName);
      }
    }
    return uninstallDdmls;
  }

  /**
   * Parses one uninstall list and flags each listed pw or ps DDML file that still exists in the
   * folder. The stream is closed in finally whether or not parsing succeeds, and close errors are
   * ignored.
   */
  private void printUninstalledDdml(String deletedFileName, DbServer server, String folderName)
      throws PssInternalException {
    FilesHandler filesHandler = new FilesHandler(server);
    InputStream in = filesHandler.getFileInputStream(folderName + deletedFileName);
    Document doc;
    try {
      doc = new XmlBuilder(in).getDocument();
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // nothing more to do with the stream
      }
    }
    Element root = doc.getRootElement();

    // A wrong root element gives one blocking error, and none of the list entries are examined.
    if (!root.getName().equals("ddml-files")) {
      sanityError(true, "The file " + folderName + "/" + deletedFileName + " on server " + server.getName() +
          " XML is misformatted. Root element should be " + "ddml-files");
      return;
    }
    ArrayList<Element> filesElementList = new ArrayList<Element>();
    filesElementList.addAll(XMLUtility.getChildren(root, "pw-ddml-file"));
    filesElementList.addAll(XMLUtility.getChildren(root, "ps-ddml-file"));

    for (Element fileElement : filesElementList) {
      // Names in the list are taken as relative to the scanned folder and appended to it directly.
      String fileName = folderName + fileElement.getAttributeValue("name");
      if (!filesHandler.fileExists(fileName)) {
        continue;
      }

      // Each listed file that still exists adds its own blocking error.
      sanityError(true, "The file " + folderName + "/" + fileName + " on server " + server.getName() + " should be renamed to " + fileName + ".uninstall");
    }

  }
}
