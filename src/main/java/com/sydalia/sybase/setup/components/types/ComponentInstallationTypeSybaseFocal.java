/*
 * Defines the Sybase focal component type. It allows only Windows servers, supplies the focal
 * package specifier and three installers, and on add creates a single fixed focal-point registry
 * directory and fills it with a default file. Removal leaves the registry untouched.
 */
package com.sydalia.sybase.setup.components.types;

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
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseFocal;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseFocal;

import java.io.File;

public class ComponentInstallationTypeSybaseFocal extends ComponentInstallationTypeFocal {

  public ComponentInstallationTypeSybaseFocal() {
    // Only the shared Sybase product code is passed; unlike the collector types, no installation
    // code is given.
    super(RegisteredProductSybase.PRODUCT_CODE);
  }

  @Override
  public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    // The path does not depend on the server argument, so every server writes to the same
    // focal-point directory.
    String path = "/registry/products/indepth-sybase/focalpoint";

    // The directory is created before the default focalpoint.xml is written into it. The resource
    // name is built with the platform file separator.
    RegistryWrapper.createDir(path, process);
    (new RegistryDefaultFile("sybase" + File.separator + "focalpoint.xml")).setToRegistry(path, process.getProxy());
  }

  @Override
  public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    // nothing to do
  }

  @Override
  public boolean isServerValid(DbServer server) throws PssInternalException {
    // True only when the server's OS flavor equals a new OsFlavorWindows instance.
    if (server.getOsFlavor().equals(new OsFlavorWindows())) {
      return true;
    }
    return false;
  }

  @Override
  public PackagesSpecifier getFilesHandler() throws PssInternalException {
    return new PackagesSpecifierSybaseFocal();
  }

  @Override
  public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
    // The focal installer, the focal informer and agent control are added in that order. Agent
    // control gets no third flag here, unlike in the collector types.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerSybaseFocal(process, installation));
    installers.addInstaller(new InstallerFocalInformer(process, installation));
    installers.addInstaller(new AgentControl(process, installation));

    return installers;
  }
}
