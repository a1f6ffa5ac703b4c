/*
 * Defines an installation type on the collector base that adds nothing to the registry and only
 * supplies installers. All four registry hooks have empty bodies, and every server is accepted.
 * getFilesHandler returns null, so this type names no package files. getInstallers builds a fresh
 * list of three installers on each call: an instance installer, a collector installer bound to the
 * given installation, and a remote-server instance installer.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOa;
import com.sydalia.oracle.setup.components.installers.InstallerOaCollector;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOa extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeOa()
    {
        // Pairs the shared product code with the installation constant for this type. Each sibling
        // type in this package passes the same product code with a different constant.
        super( RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_OA );
    }

    @Override
    public void registryAdd( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
    }

    @Override
    public void registryAddPerInstance( SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
    {
    }

    @Override
    public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
    }

    @Override
    public void registryRemovePerInstance( SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
    {
    }

    @Override
    public boolean isServerValid( DbServer dbServer ) throws PssInternalException
    {
        // Accepts any server without reading a single property of dbServer.
        return true;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    @Override
    public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException
    {
        // A new list is built on every call, so installers made for one process and installation
        // are not reused by a later call.
        Installers retVal = new Installers();

        retVal.addInstaller( new InstallerInstanceOa( process ) );
        retVal.addInstaller( new InstallerOaCollector( process, installation ) );
        retVal.addInstaller( new InstallerInstanceRemoteServer( process ) );

        return retVal;
    }

}
