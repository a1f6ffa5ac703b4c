/*
 * Defines the Sybase collector component type: which servers it may be placed on, which package
 * specifier and installers it uses, and how it writes, loads and removes its registry entries.
 * Adding an instance writes a default collector file under the product's hosts tree, creates the
 * collector directory under /registry/instances/sybase, copies the connection and optional OS
 * parameters in install mode, then syncs that directory to the proxy. Loading copies the same
 * parameters with install mode off and the caller's LoadPasswords. Paths come from the collector
 * server and instance names held by the process, which must be a SetupProcessAppTierSybase.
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
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseCollector;
import com.sydalia.sybase.setup.components.installers.InstallerInstanceSybase;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseCollector;
import com.sydalia.sybase.setup.components.processes.SetupProcessAppTierSybase;

public class ComponentInstallationTypeSybaseCollector extends ComponentInstallationTypeCollector {

  /**
   * Each registry parameter pairs a parameter name with a key under the instance path. They are
   * rebuilt on every copy call, so they are null before the first one and keep nothing from
   * earlier calls.
   */
  private RegistryParameter         m_port;
  private RegistryParameter         m_user;
  private RegistryParameterEncrypted         m_password;

  private RegistryParameter         m_version;

  private RegistryParameter         m_monitorPort;

  /**
   * The three OS fields are copied only when the process says OS authentication is required.
   */
  private RegistryParameter         m_osUser;
  private RegistryParameter         m_osDomain;
  private RegistryParameterEncrypted         m_osPassword;

  public ComponentInstallationTypeSybaseCollector() {
    // Identifies this type by the shared Sybase product code and collector installation code from
    // RegisteredProductSybase.
    super(RegisteredProductSybase.PRODUCT_CODE, RegisteredProductSybase.INSTALLATION_COLLECTOR);
  }

  @Override
  public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    // The host directory is created first; the default sybase/sycol.xml is then written one level
    // deeper, at hosts/<server>/<instance>/collector.
    RegistryWrapper.createDir("/registry/products/indepth-sybase/hosts/" + server.getName(), process);
    (new RegistryDefaultFile("sybase/sycol.xml")).setToRegistry("/registry/products/indepth-sybase/hosts/" + server.getName() + "/" + instance.getName() + "/collector", process.getProxy());

    //Next line - 'true' is for create without instance name. In the registry will be only the collector name.
    //This is the whole regpath - /registry/instances/sybase/<collectorName>
    String registryPath = getInstanceRegistryPath(process, true);

    // Creates the collector-level directory (no instance segment), so the parameter keys written
    // by the copy below sit beneath an existing directory.
    RegistryWrapper.createDir(registryPath, process);

    // Install mode with no LoadPasswords; the encrypted parameters get null here.
    copy(process, true, null);

    // Runs last, so the directory synced to the proxy already holds the copied parameters.
    QuickRegistryFileSync.syncFileToProxyByPath(registryPath, process.getProxy().getId(), false);
  }

  @Override
  public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {

    // The instance form of the path is used, so only the instance subtree is deleted; the
    // collector directory and the hosts entry written at add time are left as they are.
    String registryPath = getInstanceRegistryPath(process, false);

    RegistryWrapper.delete(registryPath, process);
  }

  /**
   * Builds the registry path from the process's collector server and instance names. For collector
   * "COL1" and instance "INST", true gives "/registry/instances/sybase/COL1" and false gives
   * "/registry/instances/sybase/COL1/INST/".
   */
  private String getInstanceRegistryPath(SetupProcess process, boolean collectorOnly) throws PssInternalException {
    // A process of any other type makes this cast throw ClassCastException.
    SetupProcessAppTierSybase processAppTier = (SetupProcessAppTierSybase)process;
    String collectorServer = processAppTier.getCollectorServerName();
    String path = "/registry/instances/sybase/" + collectorServer;
    if (collectorOnly) {
      return path;
    }

    // The trailing slash is needed because initRegistryParameters appends keys such as
    // "connection/user" with no leading slash.
    path += "/" + processAppTier.getInstanceName() + "/";

    return path;
  }

  /**
   * Every key is built from the instance path, so the process must already carry its collector
   * server and instance names. For the example path, the port key is
   * "/registry/instances/sybase/COL1/INST/connection/instance-port".
   */
  private void initRegistryParameters(SetupProcess process) throws PssInternalException {
    m_port = new RegistryParameter("sybase-port", getInstanceRegistryPath(process, false) + "connection/instance-port");
    m_user = new RegistryParameter("sybase-i3-user", getInstanceRegistryPath(process, false) + "connection/user");
    // The two encrypted parameters get true as a third argument, and their copy calls also take
    // the LoadPasswords.
    m_password = new RegistryParameterEncrypted("sybase-i3-encrypted-password", getInstanceRegistryPath(process, false) + "connection/password", true);
    m_version = new RegistryParameter("sybase-version", getInstanceRegistryPath(process, false) + "connection/version");
    m_monitorPort = new RegistryParameter("sybase-monitor-port", getInstanceRegistryPath(process, false) + "connection/monitor-port");

    m_osUser = new RegistryParameter("os-user", getInstanceRegistryPath(process, false) + "os/user");
    m_osDomain = new RegistryParameter("os-domain", getInstanceRegistryPath(process, false) + "os/domain");
    m_osPassword = new RegistryParameterEncrypted("os-encrypted-password", getInstanceRegistryPath(process, false) + "os/password", true);
  }

  /**
   * Reads the registry values back by copying with install mode off and the caller's
   * LoadPasswords.
   */
  public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException {
    copy(process, false, loadPasswords);
  }

  /**
   * Shared by add and load; installMode is passed to every parameter copy unchanged.
   */
  private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
    // Done first because the parameter paths depend on the current process.
    initRegistryParameters(process);

    m_port.copy(process, installMode);
    m_user.copy(process, installMode);
    m_password.copy(process, installMode, loadPasswords);
    m_version.copy(process, installMode);
    m_monitorPort.copy(process, installMode);

    SetupProcessAppTierSybase appTierSybase = (SetupProcessAppTierSybase)process;
    // The OS user, domain and password are copied only in this case, in either mode.
    if (appTierSybase.isOsAuthenticationRequired())
    {
      m_osUser.copy(process, installMode);
      m_osDomain.copy(process, installMode);
      m_osPassword.copy(process, installMode, loadPasswords);
    }
  }

  @Override
  public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
  }

  @Override
  public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    // nothing to do
  }

  @Override
  public boolean isServerValid(DbServer server) throws PssInternalException {
    // Returns true only when the server's OS flavor equals a new OsFlavorWindows; any other flavor
    // gives false.
    if (server.getOsFlavor().equals(new OsFlavorWindows())) {
      return true;
    }
    return false;
  }

  @Override
  public PackagesSpecifier getFilesHandler() throws PssInternalException {
    return new PackagesSpecifierSybaseCollector();
  }

  @Override
  public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
    // Four installers are added in this order: the collector, the Sybase instance, the remote
    // server, then agent control with a true flag.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerSybaseCollector(process, installation));
    installers.addInstaller(new InstallerInstanceSybase(process));
    installers.addInstaller(new InstallerInstanceRemoteServer(process));
    installers.addInstaller(new AgentControl(process, installation, true));

    return installers;
  }
}
