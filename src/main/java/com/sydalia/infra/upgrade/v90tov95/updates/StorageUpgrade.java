/*
 * Converts the older symmetric storage collector and mapping installations, for Oracle and for SQL
 * Server, into the storage product's collector and mapping installations on the current server.
 * For each vendor it stops that collector's agents and converts only if a symmetric collector is
 * installed. A conversion creates the new storage installations and a single mapping instance, and
 * relinks each old collector instance to them. It moves their app tiers from the storage tier to a
 * storage mapping tier, then removes the old mapping and collector installations. The server is
 * loaded once in the constructor and shared by every step.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSymmetricCollector;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSymmetricMapping;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSymmetricCollector;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSymmetricMapping;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.storage.setup.components.types.StorageType;

import java.util.Iterator;

public class StorageUpgrade {

    private InterfaceUpdateClassUtilities m_utilities;
    /**
     * Loaded once by the current server id; every lookup and every new installation or instance
     * uses this server.
     */
    private DbServer m_server;

    public StorageUpgrade(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
        m_utilities = utilities;
        m_server = DbServer.loadById(utilities.getCurrentServerId(), true);
    }

    /**
     * Oracle is handled before SQL Server; when both are installed, each call creates its own
     * storage collector and mapping installations.
     */
    public void doWork() throws PssInternalException {
        upgradeStorageIfRequired(new ComponentInstallationTypeOracleSymmetricCollector(),
                new ComponentInstallationTypeOracleSymmetricMapping());
        upgradeStorageIfRequired(new ComponentInstallationTypeSqlServerSymmetricCollector(),
                new ComponentInstallationTypeSqlServerSymmetricMapping());
    }

    private void upgradeStorageIfRequired(
            ComponentInstallationType typeSymmetricCollector,
            ComponentInstallationType typeSymmetricMapping)
            throws PssInternalException {
        // Agents of the symmetric collector are stopped even when no such installation exists,
        // because the existence check comes after.
        m_utilities.agentsStopOnCurrentNode(true, true, typeSymmetricCollector.getProductCode().getCode(),
                typeSymmetricCollector.getInstallationCode().getCode());
        DbInstallation installationSymmetricCollector = typeSymmetricCollector.getDbInstallation(m_server, false, false);
        // Without a symmetric collector there is nothing to convert, and the mapping is not looked
        // at.
        if (installationSymmetricCollector == null) {
            return;
        }
        m_utilities.logMessage("handling upgrade to new storage");
        DbInstallation installationSymmetricMapping = typeSymmetricMapping.getDbInstallation(m_server, false, false);
        // New storage is built before the old installations are removed, because createNewStorage
        // reads the old mapping's instances to pick the environment and the old collector's
        // instances to relink.
        createNewStorage(installationSymmetricCollector, installationSymmetricMapping);

        // The symmetric mapping may be absent; the collector was already checked as non-null
        // above.
        if (installationSymmetricMapping != null) {
            EntityInstallation storageMappingUninstaller = new EntityInstallation(installationSymmetricMapping);
            storageMappingUninstaller.remove(true);
        }
        EntityInstallation storageCollectorUninstaller = new EntityInstallation(installationSymmetricCollector);
        storageCollectorUninstaller.remove(true);
    }

    /**
     * Adds the storage collector and mapping installations and creates one mapping instance
     * attached to the new mapping installation. It then attaches every instance of the old
     * symmetric collector to the new collector. installationSymmetricMapping may be null here.
     */
    private void createNewStorage(
            DbInstallation installationSymmetricCollector,
            DbInstallation installationSymmetricMapping)
            throws PssInternalException {

        // Both new installations are added before any instance is linked, since the links below
        // refer to them.
        DbInstallation installationStorageCollector = new EntityInstallation(m_server, RegisteredProductStorage.PRODUCT_CODE,
                RegisteredProductStorage.INSTALLATION_COLLECTOR).add();
        DbInstallation installationStorageMapping = new EntityInstallation(m_server, RegisteredProductStorage.PRODUCT_CODE,
                RegisteredProductStorage.INSTALLATION_MAPPING).add();

        DbInstance instanceStorageMapping = createInstanceStorageMapping(installationSymmetricMapping);

        DbInstanceInstallation instanceInstallationMapping =
                new DbInstanceInstallation(instanceStorageMapping, installationStorageMapping, true);
        instanceInstallationMapping.addOrUpdate();

        for (DbInstance instanceStorage : installationSymmetricCollector.getInstallationInstances(false).getInstances()) {
            handleStorageInstance(instanceStorage, installationStorageCollector, instanceStorageMapping);
        }
    }

    /**
     * Relinks one storage instance: attaches it to the new collector installation and replaces its
     * dependencies with one on the mapping instance. For each environment of its app tiers, it
     * puts both instances in the storage mapping tier and drops the instance from the old storage
     * tier.
     */
    private void handleStorageInstance(
            DbInstance instanceStorage,
            DbInstallation installationStorageCollector,
            DbInstance instanceStorageMapping)
            throws PssInternalException {
        DbInstanceInstallation instanceCollector =
                new DbInstanceInstallation(instanceStorage, installationStorageCollector, true);
        instanceCollector.addOrUpdate();

        // remove dependencies
        for (DbInstanceDependency instanceDependency : instanceStorage.getDependentMajorInstances()) {
            // Every dependency returned by getDependentMajorInstances is deleted, so the
            // dependency on the mapping instance added next is the only one this method leaves.
            instanceDependency.delete();
        }

        // add a new dependency
        DbInstanceDependency instanceDependencyCollectorMapping =
                new DbInstanceDependency(instanceStorageMapping, instanceStorage, true);
        instanceDependencyCollectorMapping.addOrUpdate();

        // handle application tiers
        for (DbEnvironment environment : instanceStorage.getAppTiers().getApptiers().getEnvironments()) {
            // getSmTier finds or creates the mapping tier for this environment, so a second
            // storage instance in the same environment reuses the tier created for the first.
            DbAppTier smTier = getSmTier(environment);
            DbInstanceAppTier instanceSmTier = new DbInstanceAppTier(instanceStorageMapping, smTier, true);
            instanceSmTier.addOrUpdate();
            DbInstanceAppTier instanceSmStorage = new DbInstanceAppTier(instanceStorage, smTier, true);
            instanceSmStorage.addOrUpdate();

            // The old storage tier link is removed only after the mapping tier links exist.
            removeStTier(environment, instanceStorage);
        }
    }

    /**
     * Detaches the instance from the environment's storage technology tier and deletes that tier
     * once no instance links remain. Returns early when the tier or the link is absent, so a
     * repeat call for the same pair does nothing.
     */
    private void removeStTier(DbEnvironment environment, DbInstance instanceStorage) throws PssInternalException {
        DbAppTier stTier = DbAppTier.loadByEnvironmentAndTechnology(environment,
                RegisteredProductStorage.TECHNOLOGY_STORAGE, false);
        if (stTier == null){
            return;
        }
        DbInstanceAppTier instanceAppTier = DbInstanceAppTier.load(instanceStorage, stTier, false);
        if (instanceAppTier == null){
            return;
        }

        instanceAppTier.delete();
        // Other instances still in the tier keep it; with two linked instances, the tier survives
        // the first call and is removed by the second.
        if (stTier.getInstanceAppTiers().size() > 0){
            return;
        }
        EntityTier entityTier = new EntityTier(stTier);
        entityTier.remove(false);
    }

    /**
     * Returns the environment's storage mapping tier, creating it with the technology's resource
     * text as its name when none exists.
     */
    private DbAppTier getSmTier(DbEnvironment environment) throws PssInternalException {
        DbAppTier tier = DbAppTier.loadByEnvironmentAndTechnology(environment,
                RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, false);
        if (tier != null){
            return tier;
        }
        String tierName =
                RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.getResourceTextSafe();
        EntityTier entityTier = new EntityTier(tierName, environment,
                RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING);
        tier = entityTier.add(false);
        return tier;
    }

    /**
     * Creates one mapping instance named after the server, with the EMC storage type code as
     * vendor, placed in the environment taken from the old mapping and that environment's default
     * mapping tier name.
     */
    private DbInstance createInstanceStorageMapping(DbInstallation installationStorageMapping)
            throws PssInternalException {

        String environmentName = getEnvironmentName(installationStorageMapping);
        final String apptierName = EntryTierName.getDefaultApptierName(
                environmentName, RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING
        );
        String instanceName = m_server.getName();
        EntityInstance entityInstanceStorageMapping = new EntityInstance(
                instanceName, RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, m_server,
                environmentName, apptierName);
        entityInstanceStorageMapping.setInstanceVendor(StorageType.EMC.getCode());
        return entityInstanceStorageMapping.add();
    }

    /**
     * Takes the environment name from the first tier of the first instance of the old mapping
     * installation, and falls back to "Default" when there is no old mapping or it has no
     * instances.
     */
    private String getEnvironmentName(DbInstallation installationStorageMapping) throws PssInternalException {
        String environmentName = "Default";
        if (installationStorageMapping != null) {
            Iterator iterator = installationStorageMapping.getInstallationInstances(false).getInstances().iterator();
            if (iterator.hasNext()) {
                DbInstance databaseInstance = (DbInstance) iterator.next();
                environmentName = databaseInstance.getAppTiers().getApptiers().getFirst().getEnvironment().getName();
            }
        }
        return environmentName;
    }
}
