/*
 * Seeds and mirrors the collector's registry settings for each database instance, and supplies its
 * package specifier and four installers. registryAddPerInstance creates the product registry
 * directory, then writes defaults from an XML file, then copies seven parameters in install mode,
 * and finally syncs the path to the process proxy. registryLoad runs the same copy with
 * installMode false. Both routes go through copy, which rebuilds all seven RegistryParameter
 * fields from the current product path before using them. The fields therefore hold state only
 * from one copy call to the next. The server-level hooks are empty, and every server is accepted.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollectorActionItems;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleCollector extends ComponentInstallationTypeCollector
{
    //registry parameters...
    private RegistryParameter m_historySize;
    /**
     * Like every parameter field here, this stays null until copy calls initRegistryParameters,
     * and it is replaced with a new object on each copy.
     */
    private RegistryParameter m_collapseStatements;
    private RegistryParameter m_tablespacesFolder;
    private RegistryParameter m_tablespaceFile;
    private RegistryParameter m_tablespaceName;
    private RegistryParameter m_tablespaceTempFile;
    private RegistryParameter m_tablespaceTempName;


    public ComponentInstallationTypeOracleCollector()
    {
        // Uses the collector installation constant, so this type is told apart from its siblings
        // that share the same product code.
        super( RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_COLLECTOR );
    }

    @Override
    public boolean isServerValid( DbServer dbServer ) throws PssInternalException
    {
        return true;
    }


    @Override
    public void registryAdd( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
    }


    @Override
    public void registryAddPerInstance( SetupProcess process, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
    {
        //create main directory in registry.
        String path = RegisteredProductOracle.getRegistryProduct( process );
        // Creates the product directory before defaults or parameter values are written beneath
        // the same path.
        RegistryWrapper.createDir( path, process );

        //set default values from file
        new RegistryDefaultFile( "or-col-products-oracle.xml" ).setToRegistry( path, process.getProxy() );

        // Runs after the defaults file, with installMode true. registryLoad makes the same call
        // with false.
        copy( process , true );

        //finally we trigger to cater the updated info to the relevant appPax
        QuickRegistryFileSync.syncFileToProxyByPath( path, process.getProxy().getId(), false );
    }

    /**
     * Performs only the parameter copy, with installMode false. Unlike registryAddPerInstance, it
     * creates no directory, writes no defaults and triggers no sync.
     */
    public void registryLoad( SetupProcess process ) throws PssInternalException {
        copy( process, false );
    }

    @Override
    public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
    }

    @Override
    public void registryRemovePerInstance( SetupProcess process, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
    {
    }

    /**
     * Builds fresh parameter objects from the product path of this process, so each call picks up
     * that process's path. The path is joined directly to relative keys, so it must end with a
     * separator. For example, a path ending in '/' gives '.../collector/hist-size'. The folder
     * setting fans out to three keys (tables, indexes and temp directories). File and name each
     * fan out to two keys (tables and indexes). Temp file and temp name each map to one key.
     */
    private void initRegistryParameters( SetupProcess process ) throws PssInternalException
    {
        String path = RegisteredProductOracle.getRegistryProduct( process );

        //some parameters are written to several registry paths at once
        m_historySize = new RegistryParameter( "oracle-history-size", path + "collector/hist-size" );
        m_collapseStatements = new RegistryParameterBoolean( "oracle-collapse-statements", path + "collector/ignore-consts-in-stmts" );

        m_tablespacesFolder = new RegistryParameter( "oracle-tablespaces-folder", path + "installation/tbs-tables-dir", path + "installation/tbs-indexes-dir", path + "installation/tbs-temp-dir" );
        m_tablespaceFile = new RegistryParameter( "oracle-tablespace-file", path + "installation/tbs-tables-file", path + "installation/tbs-indexes-file" );
        m_tablespaceName = new RegistryParameter( "oracle-tablespace-name", path + "installation/tbs-tables-name", path + "installation/tbs-indexes-name" );
        m_tablespaceTempFile = new RegistryParameter( "oracle-tablespace-temp-file", path + "installation/tbs-temp-file" );
        m_tablespaceTempName = new RegistryParameter( "oracle-tablespace-temp-name", path + "installation/tbs-temp-name" );
    }

    /**
     * Initializes the parameters first, so none of the seven fields is null when copied. The copy
     * order is the same whether installMode is true or false.
     */
    private void copy( SetupProcess process, boolean installMode ) throws PssInternalException {

        initRegistryParameters( process );

        m_historySize.copy( process , installMode );
        m_collapseStatements.copy( process , installMode );
        m_tablespacesFolder.copy( process, installMode );
        m_tablespaceFile.copy( process, installMode );
        m_tablespaceTempFile.copy( process, installMode );
        m_tablespaceName.copy( process , installMode );
        m_tablespaceTempName.copy( process , installMode );
    }


    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        // Returns a new specifier on each call. Besides the focal type, this is the only type in
        // this package that returns a non-null specifier.
        return new PackagesSpecifierOracleCollector();
    }

    @Override
    public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException
    {
        // Builds four installers: the collector installer, its action items, the instance
        // installer, and an AgentControl whose third argument is true.
        Installers retVal = new Installers();

        retVal.addInstaller( new InstallerOracleCollector( process, installation ) );
        retVal.addInstaller( new InstallerOracleCollectorActionItems( process, installation ) );
        retVal.addInstaller( new InstallerInstanceOracle( process ) );
        retVal.addInstaller( new AgentControl( process, installation, true ) );

        return retVal;
    }

}
