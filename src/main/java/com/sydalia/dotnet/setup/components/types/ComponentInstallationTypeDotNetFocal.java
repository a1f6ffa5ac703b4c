package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetFocal;
import com.sydalia.dotnet.setup.components.installers.InstallerDotNetFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

/**
 * Defines .NET focal point and its properties
 */
public class ComponentInstallationTypeDotNetFocal
 extends ComponentInstallationTypeFocal
{

  /**
   * Create a new instance of {@link ComponentInstallationTypeDotNetFocal}
   */
  public ComponentInstallationTypeDotNetFocal()
  {
    // Only the product code is passed, unlike the collector type, which also passes an
    // installation kind.
    super(RegisteredProductDotNet.PRODUCT_CODE);
  }



  /**
   * Add product to registry locations of local computer
   */
  @Override
  public void registryAdd(SetupProcess setup, DbServer server)
    throws PssInternalException
  {
    // The directory is created first so that the defaults file below has a registry location to be
    // written into.
    String regPath = "/registry/products/dotnet/focalpoint";
    RegistryWrapper.createDir(regPath, setup);
    // The path is relative and uses the platform separator, so it is "dotnet\focalpoint.xml" on
    // Windows and "dotnet/focalpoint.xml" elsewhere.
    RegistryDefaultFile reg = new RegistryDefaultFile("dotnet" + File.separator + "focalpoint.xml");
    // Values are written through the setup's proxy, not directly to the local machine.
    reg.setToRegistry(regPath, setup.getProxy());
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
   * Get a focal point setup packages specifier
   *
   * @return a valid focal point setup packages specifier object
   */
  @Override
  public PackagesSpecifier getFilesHandler()
    throws PssInternalException
  {
    return new PackagesSpecifierDotNetFocal();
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
    // Installer sequence: the .NET focal installer, then the focal informer, with AgentControl
    // last.
    Installers list = new Installers();

    list.addInstaller(new InstallerDotNetFocal(setup, install));
    list.addInstaller(new InstallerFocalInformer(setup, install));

    list.addInstaller(new AgentControl(setup, install));

    return list;
  }
}
