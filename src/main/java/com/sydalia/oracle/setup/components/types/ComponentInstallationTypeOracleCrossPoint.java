/*
 * Defines a storage installation type on the collector base. Its only registry work is at server
 * level, where registryAdd hands the server to the app-tier process to write storage defaults. The
 * per-instance hook and both removal hooks have empty bodies. Every server is accepted,
 * getFilesHandler returns null, and getInstallers returns a fresh list holding one storage
 * installer bound to the installation. Two other types in this package share this exact shape and
 * differ only in the installation constant passed to the base.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleStorage;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleCrossPoint extends ComponentInstallationTypeCollector
{

    public ComponentInstallationTypeOracleCrossPoint()
    {
        super( RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_CROSS_POINT );
    }

    @Override
    public void registryAdd( SetupProcess setupProcess, DbServer dbServer ) throws PssInternalException {
        // The cast requires the process to be a SetupProcessAppTierOracle. Any other SetupProcess
        // throws ClassCastException here, before any registry change is made.
        SetupProcessAppTierOracle setupProcessAppTierOracle = (SetupProcessAppTierOracle) setupProcess;
        setupProcessAppTierOracle.registryDefaultsForStorage( dbServer );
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
    public void registryRemovePerInstance( SetupProcess process, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
    {
    }

    @Override
    public boolean isServerValid( DbServer dbServer ) throws PssInternalException
    {
        // Accepts any server without reading dbServer.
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
        Installers retVal = new Installers();

        // Adds a single installer, with the process and installation passed straight through.
        retVal.addInstaller( new InstallerOracleStorage( process , installation ) );

        return retVal;
    }


}
