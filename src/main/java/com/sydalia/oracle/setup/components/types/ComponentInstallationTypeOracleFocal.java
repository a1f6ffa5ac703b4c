/*
 * Defines the focal-point installation type, built on the focal base with only the product code.
 * On server-level registry add, it creates two fixed registry directories and fills each one from
 * its own defaults XML file. The first directory holds the product's focal-point settings, and the
 * second a separate product subtree. Removal does nothing. Packages come from a dedicated focal
 * specifier. Installers are the product's focal installer, a shared focal informer and an agent
 * control, built fresh on each call.
 */
package com.sydalia.oracle.setup.components.types;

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
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleFocal;
import com.sydalia.oracle.setup.components.installers.InstallerOracleFocal;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeOracleFocal extends ComponentInstallationTypeFocal
{
    public ComponentInstallationTypeOracleFocal( )
    {
        // Unlike the collector-based types, this constructor passes no installation constant,
        // because the focal base is given the product code alone.
        super( RegisteredProductOracle.PRODUCT_CODE );
    }

    @Override
    public void registryAdd( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
        //we set default configuration to registry
        String registryPath = "/registry/products/indepth-oracle/focalpoint";
        // The path is absolute and not derived from the process, so every process writes the same
        // subtree. The directory is created before defaults are written into it.
        RegistryWrapper.createDir( registryPath , process );
        // The resource name joins the folder and file with the platform separator.
        new RegistryDefaultFile( "oracle" + File.separator + "focalpoint.xml" ).setToRegistry( registryPath, process.getProxy() );

        //we also set defaults to smartune
        registryPath = "/registry/products/smartune/smartune";
        // Reuses registryPath for the second subtree, following the same pattern: create the
        // directory first, then load defaults from its own file.
        RegistryWrapper.createDir( registryPath , process );
        new RegistryDefaultFile( "/smartune" + File.separator  + "/smartune.xml" ).setToRegistry( registryPath, process.getProxy() );
    }

    @Override
    public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
        //nothing to do in focal point
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierOracleFocal();
    }

    @Override
    public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException
    {
        Installers retVal = new Installers();

        retVal.addInstaller( new InstallerOracleFocal( process, installation ) );
        retVal.addInstaller( new InstallerFocalInformer( process, installation ) );
        // Uses the two-argument AgentControl, whereas the collector type passes true as a third
        // argument.
        retVal.addInstaller( new AgentControl( process, installation ) );

        return retVal;
    }
}
