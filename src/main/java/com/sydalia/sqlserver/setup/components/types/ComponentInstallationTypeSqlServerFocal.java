/*
 * Sets up the SQL Server focal point: a server qualifies when its OS flavor is Windows,
 * registration writes one focalpoint key seeded from the focalpoint.xml defaults through the
 * process proxy, and removal leaves the registry untouched. Installation is handed to a fresh
 * Installers list holding the focal installer, the focal informer and agent control, each built
 * from the same process and target installation.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerFocal;
import com.sydalia.sqlserver.setup.components.installers.focals.InstallerSqlServerFocal;

import java.io.File;

/**
 * Installation type for the SQL Server focal point.
 */
public class ComponentInstallationTypeSqlServerFocal extends ComponentInstallationTypeFocal {

    public ComponentInstallationTypeSqlServerFocal() {
        // Only the product code is passed, unlike the collector and SAP types, which also pass an
        // installation code.
        super(RegisteredProductSqlServer.PRODUCT_CODE);
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        // The key does not depend on the server, so every focal point install writes the same key
        // and reapplies the same defaults.
        String keyPath = "/registry/products/indepth-sql-server/" + "/focalpoint";
        // The directory must exist before the default file's values are written under it.
        RegistryWrapper.createDir(keyPath, process);
        (new RegistryDefaultFile("sql-server" + File.separator + "focalpoint.xml")).setToRegistry(keyPath, process.getProxy());
    }

    /**
     * Nothing is deleted, so the shared focalpoint key stays after a focal point is removed.
     */
    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {

    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        // Checks the OS flavor, whereas the collector types check the OS type.
        if (server.getOsFlavor().equals(new OsFlavorWindows()))
            return true;

        return false;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        // A new specifier is built on each call.
        return new PackagesSpecifierSqlServerFocal();
    }

    @Override
    public Installers getInstallers(final SetupProcess process, ComponentInstallation targetTypeProductInstallation) throws PssInternalException {
        Installers installers = new Installers();

        // Both focal installers receive the caller's target installation, not one this type picks
        // itself.
        installers.addInstaller(new InstallerSqlServerFocal(process, targetTypeProductInstallation));
        installers.addInstaller(new InstallerFocalInformer(process, targetTypeProductInstallation));
        // Uses the two-argument AgentControl, while the collector tier passes true as a third
        // argument.
        installers.addInstaller(new AgentControl(process, targetTypeProductInstallation));

        return installers;
    }

}
