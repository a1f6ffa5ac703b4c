/*
 * Writes one web-server instance's settings into the registry during setup and reads them back,
 * and adds or removes the instance's cluster record in the database. registryAdd creates the
 * server, instance and cluster directories and loads default property files. It then calls
 * copy(true, null) to push setup parameters through RegistryParameter objects chosen by server
 * type, and writes generic values, instrumentation settings and the cluster template before
 * syncing both paths to the proxy. registryLoad runs the same mapping in the other direction with
 * copy(false, ...). The RegistryParameter fields are rebuilt at the start of every copy call, so
 * copyInstrumentationSettings must run after copy.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationVersion;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class InstallerInstanceWeb
        extends InstallerInstance {
    /**
     * Path relative to the cluster base; joined with it to form the key of m_collectExtendedData.
     */
    public static final String EXTENDED_INFORMATION = "client-side/collect-extended-data";

    /**
     * Same relative path that m_webServerType uses under the cluster base.
     */
    public static final String WEB_TYPE = "general/web-server-type";
    public static final String WEB_APPLICATION = "general/application";
    /**
     * Key under the cluster's client-side directory that holds the dynamic-instrumentation choice;
     * set to false whenever instrumentation is not installed.
     */
    private static final String CLIENT_SIDE_INDICATION = "ww-dynamic";
    /**
     * Each RegistryParameter pairs a setup parameter name with a registry path; all stay null
     * until initRegistryParameters runs inside copy.
     */
    private RegistryParameter m_instanceName;
    private RegistryParameter m_webServerType;
    private RegistryParameter m_webServerVersion;
    private RegistryParameter m_realName;
    private RegistryParameter m_realNameFromInstanceName;
    private RegistryParameter m_iisInstanceNumber;
    private RegistryParameter m_allowRestart;
    private RegistryParameter m_webApplicationType;
    private RegistryParameter m_webApplicationVersion;
    private RegistryParameter m_apacheConfigurationFile;
    private RegistryParameter m_configurationFile;
    private RegistryParameter m_webServerBits;
    private RegistryParameter m_webSiteName;
    private RegistryParameterBoolean m_useSsl;
    private RegistryParameter m_cipherList;
    private RegistryParameterBoolean m_useClientCertificate;
    private RegistryParameter m_clientCertificatePath;
    private RegistryParameterEncrypted m_clientCertificatePassword;
    private RegistryParameter m_clientCertificateKeyPath;
    private RegistryParameterBoolean m_useUserAuthentication;
    private RegistryParameter m_user;
    private RegistryParameterEncrypted m_password;
    private RegistryParameter m_domain;
    private RegistryParameter m_method;
    private RegistryParameterComplex m_ports;
    private RegistryParameter m_sapSystem;
    private RegistryParameter m_applicationServer;
    private RegistryParameter m_sapSystemNumber;
    private RegistryParameter m_sapUser;
    private RegistryParameterEncrypted m_sapEncryptedPassword;
    private RegistryParameter m_clientID;
    private RegistryParameter m_collectExtendedData;
    private RegistryParameter m_useWebClientCollector;
    private RegistryParameter m_manualInst;
    private RegistryParameterComplex m_webServerDirectories;

    public InstallerInstanceWeb(SetupProcess a_setupProcess) throws PssInternalException {
        super(a_setupProcess);
    }

    /**
     * Instance-level paths are built before cluster-level ones; both depend on the current
     * parameters, which is why copy calls this again on every run.
     */
    private void initRegistryParameters() throws PssInternalException {
        initInstanceParameters();
        initClusterParameters();
    }

    /**
     * All cluster-level parameters share the base from getPathGeneral(true), so every instance of
     * the cluster reads and writes the same keys.
     */
    private void initClusterParameters() throws PssInternalException {
        String l_pathBase = new WebRegistry(getParameters()).getPathGeneral(true);
        m_webServerType = new RegistryParameter("web-type", l_pathBase + "general/web-server-type");
        m_webServerVersion = new RegistryParameter("web-server-version", l_pathBase + "general/web-server-version");
        m_allowRestart = new RegistryParameter("web-allow-restart", l_pathBase + "general/allow-restart");
        m_webApplicationType = new RegistryParameter("web-application-used", l_pathBase + "general/" + "application");
        m_webApplicationVersion = new RegistryParameter("web-application-used-version", l_pathBase + "general/application-version");
        m_apacheConfigurationFile = new RegistryParameter("web-apache-configuration-file", l_pathBase + "general/apache-conf-file");
        m_configurationFile = new RegistryParameter("web-configuration-file", l_pathBase + "general/configuration-file");
        m_webServerBits = new RegistryParameter("web-server-bits", l_pathBase + "general/web-server-bits");

        m_webSiteName = new RegistryParameter("web-site-name", l_pathBase + "/general/connection-params/site-name");
        m_useSsl = new RegistryParameterBoolean("web-use-special-ssl-configuration", l_pathBase + "general/connection-params/ssl/use-ssl");
        m_cipherList = new RegistryParameter("web-special-ssl-ciphers", l_pathBase + "general/connection-params/ssl/cipher-list");
        m_useClientCertificate = new RegistryParameterBoolean("web-ssl-use-client-certification", l_pathBase + "general/connection-params/ssl/use-client-certificate");
        m_clientCertificatePath = new RegistryParameter("web-ssl-client-certification-path", l_pathBase + "general/connection-params/ssl/client-certificate/path");
        m_clientCertificatePassword = new RegistryParameterEncrypted("web-ssl-client-certification-encrypted-password", l_pathBase + "general/connection-params/ssl/client-certificate/password", false);
        m_clientCertificateKeyPath = new RegistryParameter("web-ssl-client-certification-key-path", l_pathBase + "general/connection-params/ssl/client-certificate/key-path");

        // The user-authentication values below are copied only when this flag is true.
        m_useUserAuthentication = new RegistryParameterBoolean("web-server-uses-authentication", l_pathBase + "general/connection-params/user-authentication/use-user-authentication");
        m_user = new RegistryParameter("web-server-i3-user-name", l_pathBase + "general/connection-params/user-authentication/user");
        m_password = new RegistryParameterEncrypted("web-server-i3-encrypted-password", l_pathBase + "general/connection-params/user-authentication/password", false);
        m_domain = new RegistryParameter("web-server-domain", l_pathBase + "general/connection-params/user-authentication/domain");
        m_method = new RegistryParameter("web-server-method", l_pathBase + "general/connection-params/user-authentication/method");

        // SAP connection settings; copy touches them only for SAP_WAS_ABAP.
        m_sapSystem = new RegistryParameter("web-sap-system-name", l_pathBase + "sap/system-name");
        m_applicationServer = new RegistryParameter("web-sap-default-application-server", l_pathBase + "sap/default-app-server");
        m_sapSystemNumber = new RegistryParameter("web-sap-system-number", l_pathBase + "sap/system-number");
        m_sapUser = new RegistryParameter("web-sap-i3-user", l_pathBase + "sap/username");
        m_sapEncryptedPassword = new RegistryParameterEncrypted("web-sap-i3-encrypted-password", l_pathBase + "sap/password", false);
        m_clientID = new RegistryParameter("web-sap-client-id", l_pathBase + "sap/client-id");

        // Built from EXTENDED_INFORMATION, so that constant and this key stay in step.
        m_collectExtendedData = new RegistryParameter("web-detected-collect-extended-information", l_pathBase + EXTENDED_INFORMATION);
        m_useWebClientCollector = new RegistryParameter(
                "web-use-client-collector",
                l_pathBase + "client-side/use-tomcat-client-collector-as-proxy");
        m_manualInst = new RegistryParameter("web-manual-instrumentation", l_pathBase + "client-side/static-inst/manual-inst");
        m_webServerDirectories = new RegistryParameterComplex("web-instrumentation-directories", l_pathBase + "client-side/static-inst/directories");
    }

    /**
     * m_realNameFromInstanceName and m_realName write the same real-name key from different setup
     * parameters ("instance-name" versus "web-real-name"); copy picks one of them by server type.
     */
    private void initInstanceParameters() throws PssInternalException {
        String l_pathBase = new WebRegistry(getParameters()).getPathInstance(true);
        m_instanceName = new RegistryParameter("instance-name", l_pathBase + "general/instance-name");
        m_ports = new RegistryParameterComplex("web-ports", l_pathBase + "network");
        m_realNameFromInstanceName = new RegistryParameter("instance-name", l_pathBase + "general/real-name");
        m_realName = new RegistryParameter("web-real-name", l_pathBase + "general/real-name");
        m_iisInstanceNumber = new RegistryParameter("web-iis-instance-number", l_pathBase + "general/iis-instance-number");
    }

    /**
     * Steps run in a fixed order: server directory and its defaults, instance directory, cluster
     * directory and its defaults, then the copied values. The defaults are therefore in place
     * before parameter values are written into the same directories.
     */
    @Override
    protected void registryAdd() throws PssInternalException {
        // The proxy is shared by the default files, the cluster template and the final sync.
        DbProxy l_proxy = getSetupProcess().getProxy();

        // set server level
        String l_server = getServerRegistryPath(getParameters());

        RegistryWrapper.createDir(l_server, getSetupProcess());
        new RegistryDefaultFile("/ww/server-properties.xml").setToRegistry(l_server, l_proxy);

        WebRegistry l_mwRegistry = new WebRegistry(getParameters());

        // set instance level
        String l_instancePath = l_mwRegistry.getPathInstance(true);
        RegistryWrapper.createDir(l_instancePath, getSetupProcess());

        // set cluster level
        String l_pathBase = l_mwRegistry.getPathGeneral(true);
        RegistryWrapper.createDir(l_pathBase, getSetupProcess());
        new RegistryDefaultFile("/ww/instance-properties.xml").setToRegistry(l_pathBase, l_proxy);

        // Install direction: parameters go to the registry, and no stored passwords are needed, so
        // null is passed.
        copy(true, null);

        // handleGeneric writes nothing unless the mode is INSTALL, so an edit that comes through
        // registryAdd skips the generic values.
        handleGeneric();
        copyInstrumentationSettings(l_pathBase, true);
        // Records the web-modify-instrumentation choice on the cluster; registryLoad resets that
        // parameter to false after reading.
        RegistryWrapper.setValue(l_pathBase + "/general/modify-inst", getSetupProcess().getParameters().getParameterValue("web-modify-instrumentation", true),   getSetupProcess());

        // The cluster template is saved under the cluster name with the full current parameter
        // set.
        String l_clusterName = getParameters().getParameterValue("cluster-name", true);
        ClusterTemplateRegistry clusterTemplateRegistry = new ClusterTemplateRegistry(
                RegisteredProductWeb.TECHNOLOGY_WEB,
                l_clusterName,
                l_proxy);
        clusterTemplateRegistry.save(getParameters());

        // Only the instance and cluster paths are synced to the proxy; the server-level path
        // written above is not part of this sync.
        QuickRegistryFileSync.syncFileToProxyByPath(l_instancePath,      l_proxy.getId(),  false);
        QuickRegistryFileSync.syncFileToProxyByPath(l_pathBase,          l_proxy.getId(),  false);
    }

    /**
     * With isInstall true, parameters are written to the registry; with false, stored values are
     * read back. When install-instrumentation is false, the dynamic flag is forced to false in
     * both directions, and on load the manual-instrumentation and client-collector parameters are
     * also forced to false. The cast requires the setup process to be a SetupProcessAppTierWeb.
     */
    private void copyInstrumentationSettings(String l_pathBase, boolean isInstall) throws PssInternalException {
        SetupProcessAppTierWeb webSetupProcess = (SetupProcessAppTierWeb)getSetupProcess();
        SetupParameters currentParameters = webSetupProcess.getParameters();
        String clientPath = l_pathBase + "/client-side";
        if (currentParameters.getParameterValueAsBoolean("install-instrumentation", true)) {
            // On install the dynamic flag, manual-inst and web-server root are written directly
            // from parameters; on load only manual-inst is read back, through m_manualInst.
            if (isInstall){
                RegistryWrapper.setValue(clientPath+"/" + CLIENT_SIDE_INDICATION, currentParameters.getParameterValue("install-dynamic-instrumentation", true), webSetupProcess);
                RegistryWrapper.setValue(clientPath + "/static-inst/manual-inst", currentParameters.getParameterValue("web-manual-instrumentation", true), getSetupProcess());
                RegistryWrapper.setValue(l_pathBase + "/client-side/web-server-root", webSetupProcess.getWebServerRoot(), webSetupProcess);
            } else {
                m_manualInst.copy(getSetupProcess(), isInstall);
            }

            m_collectExtendedData.copy(getSetupProcess(), isInstall);
            m_useWebClientCollector.copy(getSetupProcess(), isInstall);
            // Instrumentation directories are copied only when static instrumentation is chosen.
            if (currentParameters.getParameterValueAsBoolean("install-static-instrumentation", true)) {
                m_webServerDirectories.copy(getSetupProcess(), isInstall);
            }

        } else {
            RegistryWrapper.setValue(clientPath+"/" + CLIENT_SIDE_INDICATION, false, webSetupProcess);
            if (!isInstall)
            {
                currentParameters.setParameter("web-manual-instrumentation", false);
                currentParameters.setParameter("web-use-client-collector", false);
            }
        }
    }

    /**
     * The instance path is always deleted. The shared cluster path is deleted only when
     * isLastInstance reports true, so the remaining instances keep their cluster settings.
     */
    @Override
    protected void registryRemove() throws PssInternalException {
        WebRegistry l_registry = new WebRegistry(getParameters());
        RegistryWrapper.delete(l_registry.getPathInstance(true), getSetupProcess());
        SetupProcessAppTierWithCluster setupProcessMain = new SetupProcessAppTierWithCluster(getSetupProcess());
        if (setupProcessMain.isLastInstance()) {
            // remove the cluster from Registry
            RegistryWrapper.delete(l_registry.getPathGeneral(true), getSetupProcess());
        }
    }

    /**
     * Edit rewrites everything through the install path, including directories and default files.
     */
    @Override
    protected void registryEdit() throws PssInternalException {
        registryAdd();
    }

    /**
     * Load direction: copy reads registry values into parameters, and a_passwords is used by the
     * encrypted parameters. Instrumentation is read after copy because copy is what creates
     * m_manualInst and the other client-side fields.
     */
    public void registryLoad(LoadPasswords a_passwords) throws PssInternalException {
        copy(false, a_passwords);
        String l_pathBase = new WebRegistry(getParameters()).getPathGeneral(true);
        copyInstrumentationSettings(l_pathBase, false);
        getSetupProcess().getParameters().setParameter("web-modify-instrumentation", false);
    }

    /**
     * Each sub-parameter of web-detected-generic holds an absolute registry path and a value,
     * written as-is through QuickRegistry; an empty list writes nothing.
     */
    private void handleGeneric() throws PssInternalException {
        if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL))
            return;

        DbProxy l_proxy = getSetupProcess().getProxy();

        ComplexParameter l_generic = (ComplexParameter) getParameters().getParameter("web-detected-generic", true);
        for (ComplexSubParameter l_subParameter : l_generic.getSubParameters()) {
            String l_path = l_subParameter.getAttributeValue("path", true);
            String l_value = l_subParameter.getAttributeValue("value", true);
            QuickRegistry.setValue(l_path, l_value, l_proxy);
        }
    }

    /**
     * The connection flags are copied first, so on load the checks below test values just read
     * from the registry rather than stale ones.
     */
    private void copy(boolean a_isInstall, LoadPasswords a_loadPasswords) throws PssInternalException {
        initRegistryParameters();
        m_webServerType.copy(getSetupProcess(), a_isInstall); //general
        // General Connection Parameters
        m_webSiteName.copy(getSetupProcess(), a_isInstall);

        m_useUserAuthentication.copy(getSetupProcess(), a_isInstall);

        m_useClientCertificate.copy(getSetupProcess(), a_isInstall);
        m_useSsl.copy(getSetupProcess(), a_isInstall);

        SetupParameters l_parameters = getSetupProcess().getParameters();
        // Credentials are copied only when user authentication is on, so a disabled flag leaves
        // any stored credentials as they were.
        if (l_parameters.getParameterValueAsBoolean("web-server-uses-authentication", true)) {
            m_user.copy(getSetupProcess(), a_isInstall);

            m_password.copy(getSetupProcess(), a_isInstall, a_loadPasswords);
            m_domain.copy(getSetupProcess(), a_isInstall);
            m_method.copy(getSetupProcess(), a_isInstall);
        }

        // The cipher list needs special SSL on; the client-certificate fields need both special
        // SSL and client certification on.
        if (l_parameters.getParameterValueAsBoolean("web-use-special-ssl-configuration", true)) {
            m_cipherList.copy(getSetupProcess(), a_isInstall);
            if (l_parameters.getParameterValueAsBoolean("web-ssl-use-client-certification", true)) {
                m_clientCertificatePath.copy(getSetupProcess(), a_isInstall);
                m_clientCertificatePassword.copy(getSetupProcess(), a_isInstall, a_loadPasswords);
                m_clientCertificateKeyPath.copy(getSetupProcess(), a_isInstall);
            }
        }

        // Empty-configuration server types take their real name from the instance name and skip
        // the version, application and configuration-file keys; only SAP_WAS_ABAP adds the SAP
        // connection fields.
        WebServerTypeCode webServerType = WebServerTypeCode.produce(getParameters());
        if (webServerType.isEmptyConfiguration()) {
            m_realNameFromInstanceName.copy(getSetupProcess(), a_isInstall);
            if (webServerType.equals(WebServerTypeCode.SAP_WAS_ABAP)) {
                m_sapSystem.copy(getSetupProcess(), a_isInstall);
                // copy application server parameter --even if its value is empty.
                m_applicationServer.copy(getSetupProcess(), a_isInstall);
                m_sapSystemNumber.copy(getSetupProcess(), a_isInstall);
                m_sapUser.copy(getSetupProcess(), a_isInstall);
                m_sapEncryptedPassword.copy(getSetupProcess(), a_isInstall, a_loadPasswords);
                m_clientID.copy(getSetupProcess(), a_isInstall);
            }
        } else {
            //others
            m_webServerVersion.copy(getSetupProcess(), a_isInstall);
            m_webApplicationType.copy(getSetupProcess(), a_isInstall);
            // When the version entry is disabled, the stored application version is cleared to ""
            // and written directly, whatever the direction.
            if (EntryWebApplicationVersion.isEnabled(getSetupProcess().getParameters())) {
                m_webApplicationVersion.copy(getSetupProcess(), a_isInstall);
            } else {
                m_webApplicationVersion.setValue("");
                m_webApplicationVersion.setToRegistry(getSetupProcess().getProxy());
            }
            m_allowRestart.copy(getSetupProcess(), a_isInstall);

            // Server bitness is stored only for Apache and iPlanet.
            if (WebServerTypeCode.APACHE.equals(webServerType) || WebServerTypeCode.IPLANET.equals(webServerType)) { //Copy web-server-bits
                m_webServerBits.copy(getSetupProcess(), a_isInstall);
            }

            // IIS keeps its own real name and instance number; every other type takes the real
            // name from the instance name and stores a configuration file path.
            if (WebServerTypeCode.IIS.equals(webServerType)) {
                m_realName.copy(getSetupProcess(), a_isInstall);
                m_iisInstanceNumber.copy(getSetupProcess(), a_isInstall);
            } else {
                m_realNameFromInstanceName.copy(getSetupProcess(), a_isInstall);
                m_configurationFile.copy(getSetupProcess(), a_isInstall);
            }

            // Oracle AS also stores an Apache configuration file path.
            if (WebServerTypeCode.ORACLE_AS.equals(webServerType)) {
                m_apacheConfigurationFile.copy(getSetupProcess(), a_isInstall);
            }

        }
        // Instance name and ports are copied for every server type.
        m_instanceName.copy(getSetupProcess(), a_isInstall);
        m_ports.copy(getSetupProcess(), a_isInstall);
    }

    /**
     * Example: a collector machine named "host1" gives "/registry/instances/www/host1/settings/".
     */
    private static String getServerRegistryPath(SetupParameters a_parameters) throws PssInternalException {
        String l_appServer = a_parameters.getParameterValue("collector-server-machine-name", true);
        return "/registry/instances/www/" + l_appServer + "/settings/";
    }

    /**
     * Both SAP server types give the SAP code regardless of application. Otherwise the application
     * picks PST, SBL or OAP, and any other application keeps WEB. Example: web-type IIS with
     * application SIEBEL gives SBL.
     */
    @Override
    protected String getApplicationCode() throws PssInternalException {
        String l_result = ApplicationCode.WEB.getCode();
        String l_value = getSetupProcess().getParameters().getParameterValue("web-type", true);
        if (!WebServerTypeCode.SAP_WAS_ABAP.equals(l_value) && !WebServerTypeCode.SAP_WAS_J2EE.equals(l_value)) {
            String l_app = getSetupProcess().getParameters().getParameterValue("web-application-used", true);
            if (WebApplicationTypeEnum.PEOPLESOFT.equals(l_app)) {
                l_result = ApplicationCode.PST.getCode();
            } else if (WebApplicationTypeEnum.SIEBEL.equals(l_app)) {
                l_result = ApplicationCode.SBL.getCode();
            } else if (WebApplicationTypeEnum.OA.equals(l_app)) {
                l_result = ApplicationCode.OAP.getCode();
            }
        } else {
            l_result = ApplicationCode.SAP.getCode();
        }

        return l_result;
    }

    @Override
    protected String getInstanceVendor() throws PssInternalException {
        // The vendor is the raw web-type parameter value, not a mapped code.
        return getSetupProcess().getParameters().getParameterValue("web-type", true);
    }

    /**
     * A cluster record is added and attached to the entity only in INSTALL mode; other modes
     * return the base entity unchanged.
     */
    @Override
    protected EntityInstance getEntityInstance() throws PssInternalException {
        EntityInstance l_result = super.getEntityInstance();
        if (this.getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
            SetupProcessAppTierWithCluster l_setupProcessAppTierMain = new SetupProcessAppTierWithCluster(
                    getSetupProcess());
            DbCluster l_cluster = l_setupProcessAppTierMain.dbAddCluster();
            l_result.setCluster(l_cluster);
        }
        return l_result;
    }

    /**
     * The cluster is removed through dbRemoveCluster before the base class removes the instance
     * from the database instance list.
     */
    @Override
    protected void dbRemove() throws PssInternalException {
        SetupProcessAppTierWithCluster setupProcessMain = new SetupProcessAppTierWithCluster(getSetupProcess());
        setupProcessMain.dbRemoveCluster();
        //Remove instance from db instance list
        super.dbRemove();
    }
}
