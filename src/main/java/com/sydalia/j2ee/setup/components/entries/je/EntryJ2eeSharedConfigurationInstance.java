/*
 * Builds a table of J2EE instances that may serve as the shared configuration for the app tier
 * being set up, and stores the chosen instance's translated id in
 * j2ee-shared-configuration-instance-id. init loads the registry tree, the J2EE minor instances
 * and the user's permissions, and in edit mode also the app tier's own instance and its current
 * shared instance. isValidInternal filters candidates against that state, so it must run only
 * after init. buildTable fills the candidate list only in GUI mode, and handleDefaults drops a
 * stored default that no longer passes the same checks.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

public class EntryJ2eeSharedConfigurationInstance extends CollectionEntryDetectTable {

    /**
     * Holds the candidates that passed isValidInternal; it stays empty outside GUI mode.
     */
    private DbInstances m_allNonClusterInstances;
    private Element m_j2eeRegistryInstances;
    /**
     * Instances that are already minor in a J2EE dependency; they are excluded as candidates.
     */
    private DbInstances m_minorInstances;
    private UserPermissionsManager m_userPermissionsManager;

    /**
     * Set only in edit mode by init: the first J2EE major instance this app tier depends on, and
     * the app tier's own instance.
     */
    private DbInstance m_currentSharedInstance;
    private DbInstance m_instance;

    /**
     * @param process SetupProcess
     * @throws PssInternalException e
     */
    public EntryJ2eeSharedConfigurationInstance(SetupProcess process) throws PssInternalException {

        super(process);

        //
        // scopes used when building and validating the table
        //
        addScope("detected-proxy-id");
        addScope("j2ee-type");
        addScope("login-user-id");
        addScope("setup-mode");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "j2ee-shared-configuration-instance-id";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // the default instance might no longer be valid

        String configurationId = getDefaults().getParameterValue(getRequiredField());
        // No stored default means there is nothing to check.
        if (configurationId == null || configurationId.length() == 0) {
            return;
        }
        // The default holds the translated id written by fillTable, so "42" becomes 42; a
        // non-numeric value throws NumberFormatException.
        int idProxy = Integer.parseInt(configurationId);

        DbInstance instance = getSharedConfigurationInstance(idProxy, getSetupProcess().getProxy());

        if (!isValid(instance)) {
            // Clearing both the default and the parameter forces a fresh choice instead of reusing
            // an instance that is no longer eligible.
            removeDefaultsAndParameter(getRequiredField());
        }

    }

    @Override
    protected void buildTable() throws PssInternalException {

        // fillNonClusterInstances must run first, since fillTable only copies its result into
        // rows.
        fillNonClusterInstances();

        fillTable();
    }

    /**
     * Get shared configuration by its id
     * 
     * @param idProxy instance proxy id
     * @param dbProxy dbProxy
     * @return shared configuration
     * @throws PssInternalException PssInternalException
     */
    public static DbInstance getSharedConfigurationInstance(int idProxy, DbProxy dbProxy) throws PssInternalException {

        DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, idProxy, true);

        return dbInstance;
    }

    public boolean isValid(DbInstance dbInstance) throws PssInternalException {
        // init runs again on every call, so the check uses fresh registry, dependency and
        // permission data.
        init();
        return isValidInternal(dbInstance);
    }

    private void init() throws PssInternalException {

        m_j2eeRegistryInstances = QuickRegistry.getTree("/registry/instances/j2ee", getSetupProcess(), false);

        m_minorInstances = DbInstanceDependencies.loadAll()
                .filterByMajorTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE)
                .getMinorInstances();

        int userId = getParameters().getParameterValueAsInteger("login-user-id", true);

        m_userPermissionsManager = new UserPermissionsManager(userId);

        // Reset so that values from an earlier edit-mode call do not carry into a non-edit call.
        m_currentSharedInstance = null;
        m_instance = null;

        SetupProcessTier processAppTier = (SetupProcessTier) getSetupProcess();
        if (!FactorySetupMode.EDIT.equals(getParameters().getParameterValue("setup-mode", true))) {
            return;
        }

        m_instance = processAppTier.getDbInstance();

        DbInstances majorInstances = processAppTier.getDbInstance().getDependentMajorInstances().filterByMajorTechnology(
                RegisteredProductJ2ee.TECHNOLOGY_J2EE).getMajorInstances();

        // With no J2EE major instance, m_currentSharedInstance stays null and no instance gets the
        // early acceptance in isValidInternal.
        if (majorInstances.size() == 0) {
            return;
        }

        m_currentSharedInstance = majorInstances.getFirst();
    }

    private void fillNonClusterInstances() throws PssInternalException {

        m_allNonClusterInstances = new DbInstances();

        // Outside GUI mode the table is left empty and init is skipped.
        if (!getSetupProcess().isGuiMode()) {
            return;
        }

        init();

        DbInstances allInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(),
                RegisteredProductJ2ee.TECHNOLOGY_J2EE,
                false);

        for (DbInstance dbInstance : allInstances) {

            if (!isValidInternal(dbInstance)) {
                continue;
            }

            m_allNonClusterInstances.add(dbInstance);

        }
    }

    private boolean isValidInternal(DbInstance dbInstance) throws PssInternalException {

        // Checks run in order and the first decisive one wins: technology, remote, current shared
        // instance, self, cluster type, permission, vendor type, then minor status.
        if (!dbInstance.getTechnologyCode().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE)) {
            return false;
        }

        if (RegisteredProductJ2ee.isJ2eeRemote(dbInstance)) {
            return false;
        }

        // we will allow the currently selected instance to be displayed in the table
        // or even the shared instance for which this app tier instance was deployed
        // in case it was deployed for this instance
        if (m_currentSharedInstance != null && m_currentSharedInstance.equals(dbInstance)) {
            // Accepted before the cluster, permission, vendor and minor checks, so the existing
            // choice stays selectable in edit mode even if those checks would now reject it.
            return true;
        }

        // if deploying for this instance, then it cannot be itself
        if (m_instance != null && m_instance.equals(dbInstance)) {
            // An app tier instance cannot use itself as its shared configuration.
            return false;
        }

        if (dbInstance.getCluster() == null) {
            // A J2EE instance without a cluster aborts the whole table with an InfraException.
            throw new InfraException(null, "invalid instance without cluster " + dbInstance.getNiceDescription());
        }

        // Only standalone clusters qualify.
        if (!ClusterType.STANDALONE.equals(dbInstance.getCluster().getType())) {
            return false;
        }

        // The logged-in user needs ADMINISTRATE_VIEW permission on the instance.
        if (!m_userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE,
                dbInstance.getId(),
                new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW })) {
            return false;
        }

        if (!isFromTheSameType(dbInstance)) {
            return false;
        }

        if (m_minorInstances.contains(dbInstance)) {
            return false;
        }

        return true;

    }

    private boolean isFromTheSameType(DbInstance dbInstance) throws PssInternalException {

        // For server srv1 and instance inst1 the path is srv1/inst1/app_server_vendor, read from
        // the tree that init loaded.
        String path = dbInstance.getServer().getName() + "/" + dbInstance.getName() + "/" + "app_server_vendor";
        String instanceType = new XmlFlat(m_j2eeRegistryInstances).getElementText(path);
        if (instanceType == null) {

            // when reruns are allowed, the instance is not displayed now
            // but it will be redisplayed again later when the registry exists
            if (ServerOperationMode.produce(getParameters()).isAllowRerun()) {
                // With reruns allowed the instance is only hidden; without them a missing vendor
                // entry is an error.
                return false;
            }

            throw new InfraException(null, "missing registry " + path + " for instance " + dbInstance.getNiceDescription());

        }
        // The vendor text must equal the j2ee-type parameter exactly, including letter case.
        return getParameters().getParameterValue("j2ee-type", true).equals(instanceType);
    }

    private void fillTable() throws PssInternalException {

        // The display column shows each instance's nice string, and the id column holds its
        // translated id, which handleDefaults parses back.
        setNames("j2ee-shared-configuration-instance-id-display",
                "j2ee-shared-configuration-instance-id");

        for (DbInstance dbInstance : m_allNonClusterInstances) {

            String displayName = dbInstance.getNiceString();
            int proxyId = dbInstance.getTranslatedId();

            addRow(displayName, Integer.toString(proxyId));
        }
    }
}
