package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetCollector;
import com.sydalia.dotnet.setup.components.installers.InstallerDotNetCollector;
import com.sydalia.dotnet.setup.components.installers.InstallerInstanceDotNet;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Defines DotNet collector and its properties
 */
public class ComponentInstallationTypeDotNetCollector
 extends ComponentInstallationTypeCollector
{

  /**
   * Create a new instance of {@link ComponentInstallationTypeDotNetCollector}
   */
  public ComponentInstallationTypeDotNetCollector()
  {
    // The collector is registered under the .NET product code together with the collector
    // installation kind.
    super(RegisteredProductDotNet.PRODUCT_CODE, RegisteredProductDotNet.INSTALLATION_COLLECTOR);
  }



  /**
   * Add product to registry locations of local computer
   */
  @Override
  public void registryAdd(SetupProcess setup, DbServer server)
    throws PssInternalException
  {
  }



  /**
   * Writes nothing: the collector adds no registry entries, either per server or per instance.
   */
  @Override
  public void registryAddPerInstance(SetupProcess setup, DbServer server, DbInstance instance)
    throws PssInternalException
  {
  }



  /**
   * Remove product from registry locations of local computer
   */
  @Override
  public void registryRemove(SetupProcess setup, DbServer server)
    throws PssInternalException
  {
  }



  /**
   * Removes nothing, matching registryAddPerInstance, which adds nothing.
   */
  @Override
  public void registryRemovePerInstance(SetupProcess setup, DbServer server, DbInstance instance)
    throws PssInternalException
  {
  }



  /**
   * Loads files and registry values
   *
   * @param setup Current setup
   */
  public void registryLoad(SetupProcess setup)
    throws PssInternalException
  {
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isServerValid(DbServer server)
    throws PssInternalException
  {
    // A fresh OsTypeWindows is compared with equals, so this is true only if OS type equality is
    // by value rather than identity; every non-Windows server is rejected.
    if (server.getOsType().equals(new OsTypeWindows()))
    {
      return true;
    }
    return false;
  }



  /**
   * Get a collector setup packages specifier
   *
   * @return a valid collector setup packages specifier object
   */
  @Override
  public PackagesSpecifier getFilesHandler()
    throws PssInternalException
  {
    return new PackagesSpecifierDotNetCollector();
  }



  /**
   * Get the installers sequence for this technology
   *
   * @param setup   Current installation engine setup
   * @param install Current installation data
   * @return Collection of Installer objects
   */
  @Override
  public Installers getInstallers(SetupProcess setup, ComponentInstallation install)
    throws PssInternalException
  {
    // The list is the installer sequence: the collector installer first, then the per-instance
    // installer, with AgentControl added last.
    Installers list = new Installers();

    list.addInstaller(new InstallerDotNetCollector(setup, install));
    // Unlike its neighbours, this installer is built from the setup alone and not from the
    // installation data.
    list.addInstaller(new InstallerInstanceDotNet(setup));

    list.addInstaller(new AgentControl(setup, install));

    return list;
  }
}
