/*
 * Installs, edits and removes an Oracle database instance on the application tier. Beyond the
 * parent installer's steps, it attaches the instance to a cluster that is found or created by
 * name. It writes eleven parameter values plus a db-type value under the instance's registry
 * folder and defines a connection pool named instance-server. On add, edit and removal it also
 * installs or uninstalls the PeopleSoft extension and runs the SAP InterPoint handler from setup
 * parameters. Every registry path starts from RegisteredProductOracle.getRegistryInstance, so the
 * fields, registryAdd and registryRemove all address the same folder.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class InstallerInstanceOracle
        extends InstallerInstance
{
    /**
     * The six connection values (port, version, user, encrypted password, DBA user and connect-as)
     * sit under the connection subfolder, and the other five sit directly in the instance folder.
     * Paths are joined with no separator added, so the folder string must end in one for these
     * values to land inside it.
     */
    private RegistryParameterInt m_port = new RegistryParameterInt("oracle-port", getInstanceRegistryPath("connection/oracle-listener-port"));
    private RegistryParameter m_version = new RegistryParameter("oracle-version", getInstanceRegistryPath("connection/version"));
    private RegistryParameter m_user = new RegistryParameter("oracle-i3-user", getInstanceRegistryPath("connection/user"));
    /**
     * Among these values, only the password copy also receives the LoadPasswords argument when
     * loading.
     */
    private RegistryParameterEncrypted m_password = new RegistryParameterEncrypted("oracle-i3-encrypted-password", getInstanceRegistryPath("connection/password"), true);
    private RegistryParameter m_dbaUser = new RegistryParameter("oracle-dba-user", getInstanceRegistryPath("connection/dba-user"));
    private RegistryParameter m_connectAs = new RegistryParameter("oracle-connect-as", getInstanceRegistryPath("connection/connect-as"));

    private RegistryParameter m_home = new RegistryParameter("oracle-home", getInstanceRegistryPath("home"));
    private RegistryParameter m_nlsLang = new RegistryParameter("detected-oracle-nls-language", getInstanceRegistryPath("nls-lang"));
    private RegistryParameter m_nlsCharset = new RegistryParameter("detected-oracle-nls-charset", getInstanceRegistryPath("nls-charset"));
    /**
     * Port and bit count use the int variant. The five values from home onward copy the home
     * parameter and the detected-oracle setup parameters.
     */
    private RegistryParameterInt m_bits = new RegistryParameterInt("detected-oracle-bits", getInstanceRegistryPath("number-bits"));
    private RegistryParameter m_clusterType = new RegistryParameter("detected-oracle-cluster-type", getInstanceRegistryPath("cluster-type"));

    public InstallerInstanceOracle(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    /**
     * Looks up an Oracle-technology cluster under the proxy by the oracle-cluster-name parameter,
     * and creates one only when none exists. A new cluster takes the detected type, database id
     * and database name. An existing cluster is reused unchanged, so an instance joining it does
     * not overwrite its type or physical identifiers even when its own detected values differ.
     */
    protected DbCluster dbAddCluster() throws PssInternalException
    {
        SetupProcessAppTierOracle process = (SetupProcessAppTierOracle) getSetupProcess();
        String clusterName = process.getParameters().getParameterValue("oracle-cluster-name", true);
        DbProxy dbProxy = process.getProxy();

        DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false);
        if (dbCluster == null)
        {
            dbCluster = new DbCluster();
            dbCluster.setTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE);
            dbCluster.setName(clusterName);
            dbCluster.setProxy(dbProxy);
            dbCluster.setType(process.getParameters().getParameterValue("detected-oracle-cluster-type", true));
            dbCluster.setPhysicalId(process.getParameters().getParameterValue("detected-oracle-database-id", true));
            dbCluster.setPhysicalName(process.getParameters().getParameterValue("detected-oracle-database-name", true));
            dbCluster.add();
        }

        return dbCluster;
    }

    protected EntityInstance getEntityInstance() throws PssInternalException
    {
        EntityInstance entityInstance = super.getEntityInstance();
        // The cluster is attached only in install mode. In every other mode the entity keeps
        // whatever cluster the parent getEntityInstance gives it.
        if(getSetupProcess().getMode().equals(FactorySetupMode.INSTALL))
        {
            DbCluster cluster = dbAddCluster();
            entityInstance.setCluster(cluster);

        }
        return entityInstance;
    }

    protected DbInstance dbAdd() throws PssInternalException
    {
        DbInstance dbInstance = super.dbAdd();
        // The detected cluster instance sequence is set on the instance returned by the parent
        // add, so update is called to store this later change.
        dbInstance.setClusterData(getSetupProcess().getParameters().getParameterValue("detected-oracle-cluster-instance-sequence", true));
        dbInstance.update();
        // With false, handlePeopleSoft installs the extension when install-psoft-extension is
        // checked and uninstalls it otherwise.
        handlePeopleSoft(false);

        // The same handler call, with the same parameter names, also runs on edit and in dbRemove.
        SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");

        return dbInstance;
    }

    protected void registryAdd() throws PssInternalException
    {
        String path = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
        RegistryWrapper.createDir(path, getSetupProcess());
        // Steps run in this order: folder, default or-col-instance.xml content, the fixed db-type
        // of GeneralPurpose, the parameter copy, the proxy sync, and only then the connection
        // pool. The copy therefore runs after the defaults are already in place.
        new RegistryDefaultFile("or-col-instance.xml").setToRegistry(path, getSetupProcess().getProxy());
        RegistryWrapper.setValue(path + "/db-type", "GeneralPurpose", getSetupProcess());
        copy(true, null);
        QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);

        createPool();
    }

    private void createPool() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        DbProxy dbProxy = process.getProxy();
        String serverName = process.getInstanceServerName();
        String instanceName = process.getInstanceName();
        // For instance ORCL on server db01 the pool is named ORCL-db01, the same name
        // registryRemove derives when it deletes the pool.
        String poolName = instanceName + "-" + serverName;

        String serverFullName = DbServer.loadByProxyAndName(dbProxy, serverName, false, true).getFullName();
        String version = process.getParameters().getParameterValue("oracle-version", true);
        String user = process.getParameters().getParameterValue("oracle-i3-user", true);
        String clearPassword = process.getParameters().getPasswordParameterValueAsClear("oracle-i3-encrypted-password", true);
        // The clear password is encrypted with I3Encrypt before it goes into the pool definition.
        String password = new I3Encrypt().encrypt(clearPassword);
        int port = process.getParameters().getParameterValueAsInteger("oracle-port", true);
        RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool(poolName, dbProxy);
        // Any existing pool of that name is removed first, so running add again on edit rebuilds
        // the pool instead of colliding with the old one.
        registryConnectionPool.remove();
        try
        {
            ConnectionPoolsDefinition.getInstance().addPool(poolName, DBTypes.ORACLE, version, user, password, serverFullName, port, instanceName, 20, 10000, 0, false, false, instanceName, null, registryConnectionPool.getPrefixForCreatePool());
            // The shared pools file is synced to the proxy only if addPool succeeded.
            QuickRegistryFileSync.syncFileToProxyByPath("registry/connection-pools/jdbc/pools", dbProxy.getId(), false);
        }
        catch (PssInternalException e)
        {
            // The error is traced and swallowed only when the global ignore setting is on. Because
            // the old pool was already removed, the instance is then left with no pool.
            if (SetupRegistrySettings.getInstance().getSettingGeneralIgnore())
            {
                SetupLogger.trace(e, "ignoring connection pool error - due to global ignore errors. Connection pool is not created");
            }
            else
            {
                throw e;
            }
        }
    }

    public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException
    {
        copy(false, loadPasswords);
    }

    /**
     * In load mode the cluster name is not taken from the registry. It is read from the process's
     * DbInstance cluster and put into oracle-cluster-name before the values are copied, so loading
     * needs an instance that already has a cluster.
     */
    private void copy(boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
    {
        //special in load behavior
        if(!installMode)
        {
            SetupProcessAppTierOracle appTierOracle = (SetupProcessAppTierOracle) getSetupProcess();
            String name = appTierOracle.getDbInstance().getCluster().getName();
            getParameters().setParameter("oracle-cluster-name", name);
        }

        m_port.copy(getSetupProcess(), installMode);
        m_version.copy(getSetupProcess(), installMode);
        m_user.copy(getSetupProcess(), installMode);
        // On add LoadPasswords is null. On load it is whatever the caller passed to registryLoad.
        m_password.copy(getSetupProcess(), installMode, loadPasswords);
        m_dbaUser.copy(getSetupProcess(), installMode);
        m_connectAs.copy(getSetupProcess(), installMode);

        m_home.copy(getSetupProcess(), installMode);
        m_nlsLang.copy(getSetupProcess(), installMode);
        m_nlsCharset.copy(getSetupProcess(), installMode);
        m_bits.copy(getSetupProcess(), installMode);
        m_clusterType.copy(getSetupProcess(), installMode);
    }




    protected void registryEdit() throws PssInternalException
    {
        // Edit replays the full add: folder, defaults, values, sync and a rebuilt pool.
        registryAdd();
    }

    protected void registryRemove() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        String serverName = process.getInstanceServerName();
        String instanceName = process.getInstanceName();
        // Derives the same instance-server pool name as createPool. The pool is removed first, and
        // the registry folder is deleted after it.
        String poolName = instanceName + "-" + serverName;
        new RegistryConnectionPool(poolName, process.getProxy()).remove();
        RegistryWrapper.delete(getInstanceRegistryPath(""), getSetupProcess());
    }

    private String getInstanceRegistryPath(String propertyName) throws PssInternalException
    {
        // An empty property name yields the instance folder itself, which is the path
        // registryRemove deletes.
        return RegisteredProductOracle.getRegistryInstance(getSetupProcess()) + propertyName;
    }

    protected void dbRemove() throws PssInternalException
    {
        // Removal runs in this order: the PeopleSoft uninstall, cluster removal, a direct
        // PeopleSoft uninstall on the process's DbInstance, the SAP handler, and only then the
        // parent removal. Every step before the last therefore still sees the instance.
        handlePeopleSoft(true);
        new SetupProcessAppTierWithCluster(getSetupProcess()).dbRemoveCluster();
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        DbInstance oracleInstance = process.getDbInstance();
        new PeopleSoftInstance(oracleInstance).uninstall();

        SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");

        super.dbRemove();
    }


    @Override
    protected void doEdit() throws PssInternalException
    {
        // After the parent edit, the PeopleSoft choice and the SAP handler are applied again, so
        // clearing install-psoft-extension on edit uninstalls the extension.
        super.doEdit();
        handlePeopleSoft(false);

        SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");

    }

    /**
     * Installs only when uninstall is false and install-psoft-extension is true; every other
     * combination uninstalls. For example, uninstall false with the box cleared still calls
     * uninstall. The checkbox parameter is read even when uninstall is true.
     */
    private void handlePeopleSoft(boolean uninstall) throws PssInternalException
    {
        SetupProcessAppTierOracle process = (SetupProcessAppTierOracle) getSetupProcess();
        DbInstance dbInstance = process.getDbInstance();
        SetupParameters parameters = getSetupProcess().getParameters();
        boolean checked = parameters.getParameterValueAsBoolean("install-psoft-extension", true);
        if(!uninstall && checked)
        {
            // The install receives true, the process's collector DB server and the instance's own
            // name.
            new PeopleSoftInstance(dbInstance).install(true, process.getCollectorDbServer(), dbInstance.getName());
        }
        else
        {
            new PeopleSoftInstance(dbInstance).uninstall();
        }

    }
}
