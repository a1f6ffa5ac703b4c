/*
 * Defines the SQL Server SAP interpoint installation type. It keeps six SAP connection settings
 * under the "interpoints/SAP" subtree of the instance registry path. registryAdd and registryLoad
 * first rebuild the parameter fields for the given process and then copy them in add or load mode.
 * registryRemove deletes the whole SAP subtree. A server qualifies only when its proxy
 * configuration reports a SQL Server environment. No package specifier is supplied, and a single
 * SAP installer is returned.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerSap;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

public class ComponentInstallationTypeSqlServerSap extends ComponentInstallationTypeInterpoint {

    private RegistryParameter m_sapSystem;
    private RegistryParameter m_sapUser;
    private RegistryParameter m_sapApplicationServer;

    private RegistryParameter m_sapSystemNumber;
    private RegistryParameter m_sapClientId;

    private RegistryParameterEncrypted m_sapPassword;

    public ComponentInstallationTypeSqlServerSap() {
        super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_SAP);
    }

    /**
     * This cast only needs the collector-tier type, but getInstanceRegistryPath casts again to
     * SetupProcessAppTierSqlServer, so the process must be that type.
     */
    private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) setupProcess;

        // Each key is the instance path, a slash, and a fixed suffix. For example, the user lands
        // at "<instance path>/interpoints/SAP/pss_sap_user".
        m_sapSystem = new RegistryParameter("sqlserver-sap-system-name", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_instance_name");
        m_sapUser = new RegistryParameter("sqlserver-sap-user", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_user");
        m_sapApplicationServer = new RegistryParameter("sqlserver-sap-default-application-server", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_server");

        m_sapSystemNumber = new RegistryParameter("sqlserver-sap-system-number", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_service");
        m_sapClientId = new RegistryParameter("sqlserver-sap-client-id", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_client");

        m_sapPassword = new RegistryParameterEncrypted("sqlserver-sap-encrypted-password", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_password", false);
    }

    /**
     * The fields stay null until initRegistryParameters runs, so both callers invoke it first. In
     * add mode passwords is null. In load mode it is passed to the encrypted SAP password.
     */
    private void copy(boolean bAdd, SetupProcess process, LoadPasswords passwords) throws PssInternalException {
        m_sapSystem.copy(process, bAdd);
        m_sapApplicationServer.copy(process, bAdd);

        m_sapSystemNumber.copy(process, bAdd);
        m_sapUser.copy(process, bAdd);
        m_sapPassword.copy(process, bAdd, passwords);
        m_sapClientId.copy(process, bAdd);
    }

    private String getInstanceRegistryPath(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) setupProcess;
        // The trailing slash lets callers append suffixes that have no leading slash.
        return process.getInstanceRegistryPath() + "/";
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        initRegistryParameters(process);
        copy(true, process, null);
        // Syncs the instance path, including its trailing slash, to the proxy after the SAP values
        // are written.
        QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(process), process.getProxy().getId(), false);
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
        // Removal needs only the path, so the parameter fields are not initialized here.
        RegistryWrapper.delete(getInstanceRegistryPath(process) + "interpoints/SAP" , process);
    }

    public void registryLoad(SetupProcess process, LoadPasswords passwords) throws PssInternalException {
        initRegistryParameters(process);
        copy(false, process, passwords);
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        // The decision rests only on the configuration of the server's proxy. The server's own OS
        // type is not checked.
        ProxyConfiguration configuration = new ProxyConfiguration(server.getProxy());

        if (configuration.isSqlServerEnvironment())
            return true;
        return false;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        // This installation type supplies no package specifier.
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation targetTypeProductInstallation) throws PssInternalException {
        Installers installers = new Installers();

        installers.addInstaller(new InstallerSqlServerSap(process));

        return installers;
    }

}
