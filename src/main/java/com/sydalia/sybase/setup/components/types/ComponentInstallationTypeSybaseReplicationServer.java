/*
 * Defines the Sybase Replication Server collector component type. It follows the same pattern as
 * the Sybase collector but works under the sybase-replication registry trees and needs a
 * SetupProcessApptierReplication. Adding an instance writes the default syrep.xml under the hosts
 * tree, creates the collector directory, copies the replication server, RSSD and optional OS
 * parameters in install mode, and syncs that directory to the proxy. registryLoad copies the same
 * set with install mode off. Removal deletes only the instance subtree.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseReplicationServerCollector;
import com.sydalia.sybase.setup.components.installers.InstallerInstanceSybaseReplicationServer;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseReplicationServerCollector;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;

public class ComponentInstallationTypeSybaseReplicationServer extends ComponentInstallationTypeCollector {

  /**
   * Replication server connection parameters: host, instance name, port, user, encrypted password
   * and interface file path.
   */
  private RegistryParameter          m_serverHost;
  private RegistryParameter          m_instanceName;
  private RegistryParameter          m_port;
  private RegistryParameter          m_user;
  private RegistryParameterEncrypted m_password;
  private RegistryParameter          m_sqlIniPath;

  /**
   * RSSD connection parameters, stored as rssd-* keys next to the replication server keys under
   * connection/.
   */
  private RegistryParameter  m_rssdHost;
  private RegistryParameter  m_rssdInstanceName;
  private RegistryParameter  m_rssdPort;
  private RegistryParameter  m_rssdDatabase;
  private RegistryParameter  m_rssdUser;
  private RegistryParameterEncrypted m_rssdPassword;
  private RegistryParameter  m_rssdVersion;



  /**
   * Copied only when the process reports that OS authentication is required.
   */
  private RegistryParameter          m_osUser;
  private RegistryParameter          m_osDomain;
  private RegistryParameterEncrypted m_osPassword;

  public ComponentInstallationTypeSybaseReplicationServer() {
    // The product and installation codes are new instances created here rather than shared
    // constants.
    super(new ProductCodeSybase(), new InstallationCodeSybaseReplicationServerCollector());
  }

  @Override
  public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    // The host directory must exist before the default sybase-replication/syrep.xml is written at
    // hosts/<server>/<instance>/collector.
    RegistryWrapper.createDir("/registry/products/indepth-sybase-replication/hosts/" + server.getName(), process);
    (new RegistryDefaultFile("sybase-replication/syrep.xml")).setToRegistry("/registry/products/indepth-sybase-replication/hosts/" + server.getName() + "/" + instance.getName() + "/collector", process.getProxy());

    //Next line - 'true' is for create without instance name. In the registry will be only the collector name.
    //This is the whole regpath - /registry/instances/sybase-replication/<collectorName>
    String registryPath = getInstanceRegistryPath(process, true);

    // Creates the collector-level directory, with no instance segment, before the parameters are
    // copied under it.
    RegistryWrapper.createDir(registryPath, process);

    // Install mode with a null LoadPasswords, so the three encrypted parameters are copied without
    // one.
    copy(process, true, null);

    // Placed after the copy, so the proxy receives the directory with its parameters already
    // written.
    QuickRegistryFileSync.syncFileToProxyByPath(registryPath, process.getProxy().getId(), false);
  }

  @Override
  public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    // nothing to do
  }

  private void initRegistryParameters(SetupProcess process) throws PssInternalException {
    // The path is computed once and reused for every key. It ends in a slash, so
    // "connection/rs-port" becomes, for collector "COL1" and instance "RS1",
    // "/registry/instances/sybase-replication/COL1/RS1/connection/rs-port".
    String path = getInstanceRegistryPath(process, false);
    m_serverHost = new RegistryParameter("instance-server-machine-name", path + "connection/rs-host");
    m_instanceName = new RegistryParameter("sybase-replication-server-instance-name", path + "connection/rs-instance");
    m_port = new RegistryParameter("sybase-replication-server-port", path + "connection/rs-port");
    m_user = new RegistryParameter("sybase-replication-server-i3-user", path + "connection/rs-user");
    // Each of the three encrypted parameters (this one, the RSSD password and the OS password)
    // gets true as a third argument.
    m_password = new RegistryParameterEncrypted("sybase-replication-server-i3-encrypted-password", path + "connection/rs-encrypted-password", true);

    m_sqlIniPath = new RegistryParameter("sybase-replication-server-sql-ini-path", path + "connection/rs-interface-file");

    m_rssdHost = new RegistryParameter("sybase-replication-server-rssd-host", path + "connection/rssd-host");
    m_rssdInstanceName = new RegistryParameter("sybase-replication-server-rssd-instance", path + "connection/rssd-instance");    
    m_rssdPort = new RegistryParameter("sybase-replication-server-rssd-port", path + "connection/rssd-port");
    m_rssdDatabase = new RegistryParameter("sybase-replication-server-rssd-database", path + "connection/rssd-database");
    m_rssdUser = new RegistryParameter("sybase-replication-server-rssd-i3-user", path + "connection/rssd-user");
    m_rssdPassword = new RegistryParameterEncrypted("sybase-replication-server-rssd-encrypted-password", path + "connection/rssd-encrypted-password", true);
    // The RSSD version is stored at "connection/version", with no rssd- prefix on the key.
    m_rssdVersion = new RegistryParameter("sybase-replication-server-rssd-version", path + "connection/version");

    m_osUser = new RegistryParameter("os-user", path + "os/user");
    m_osDomain = new RegistryParameter("os-domain", path + "os/domain");
    m_osPassword = new RegistryParameterEncrypted("os-encrypted-password", path + "os/password", true);
  }

  /**
   * Rebuilds all parameters for the current process, then copies each one with the same
   * installMode. The order is: replication server fields, interface file path, RSSD fields, then
   * the OS fields.
   */
  private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
    // Has to run first, because the fields are null until built and their paths depend on the
    // process.
    initRegistryParameters(process);

    m_serverHost.copy(process, installMode);
    m_instanceName.copy(process, installMode);
    m_port.copy(process, installMode);
    m_user.copy(process, installMode);
    // The encrypted parameters also receive LoadPasswords, which is null on the add path and the
    // caller's object on load.
    m_password.copy(process, installMode, loadPasswords);

    m_sqlIniPath.copy(process, installMode);

    m_rssdHost.copy(process, installMode);
    m_rssdInstanceName.copy(process, installMode);    
    m_rssdPort.copy(process, installMode);
    m_rssdDatabase.copy(process, installMode);
    m_rssdUser.copy(process, installMode);
    m_rssdPassword.copy(process, installMode, loadPasswords);
    m_rssdVersion.copy(process, installMode);

    // Any other process type makes this cast throw ClassCastException.
    SetupProcessApptierReplication appTier = (SetupProcessApptierReplication)process;
    // The OS user, domain and password are copied only when required, in both install and load
    // mode.
    if (appTier.isOsAuthenticationRequired()) {
      m_osUser.copy(process, installMode);
      m_osDomain.copy(process, installMode);

      m_osPassword.copy(process, installMode, loadPasswords);
    }
  }

  @Override
  public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    // nothing to do
  }

  @Override
  public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    // Because the instance form of the path is used, the collector directory and the hosts entry
    // created by registryAddPerInstance stay in place.
    String registryPath = getInstanceRegistryPath(process, false);

    RegistryWrapper.delete(registryPath, process);
  }


  /**
   * Returns "/registry/instances/sybase-replication/<collector>" when collectorOnly is true.
   * Otherwise it appends "/<instance>/", whose trailing slash the parameter keys rely on.
   */
  private String getInstanceRegistryPath(SetupProcess process, boolean collectorOnly) throws PssInternalException {
    SetupProcessApptierReplication processAppTier = (SetupProcessApptierReplication)process;
    String collectorServer = processAppTier.getCollectorServerName();
    if (collectorOnly) {
      return "/registry/instances/sybase-replication/" + collectorServer;
    }

    return "/registry/instances/sybase-replication/" + collectorServer + "/" + processAppTier.getInstanceName() + "/";
  }


  @Override
  public PackagesSpecifier getFilesHandler() throws PssInternalException {
    return new PackagesSpecifierSybaseReplicationServerCollector();
  }

  @Override
  public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
    Installers installers = new Installers();
    // The replication collector, the replication instance, the remote server and agent control
    // (flag true) are added in that order.
    installers.addInstaller(new InstallerSybaseReplicationServerCollector(process, installation));
    installers.addInstaller(new InstallerInstanceSybaseReplicationServer(process));
    installers.addInstaller(new InstallerInstanceRemoteServer(process));
    installers.addInstaller(new AgentControl(process, installation, true));

    return installers;
  }

  @Override
  public boolean isServerValid(DbServer server) throws PssInternalException {
    // Gives true only when the server's OS flavor equals a new OsFlavorWindows; all other flavors
    // are rejected.
    if (server.getOsFlavor().equals(new OsFlavorWindows())) {
      return true;
    }
    return false;
  }

  /**
   * Reads the parameters by copying with install mode off and the given LoadPasswords.
   */
  public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException {
    copy(process, false, loadPasswords);
  }
}
