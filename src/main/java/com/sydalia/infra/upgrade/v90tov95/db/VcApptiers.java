package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.recommend.RecommendVc;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Upgrade step that links VC instances to an environment tier through their VMs, then makes each
 * VM's tiers match its VC's tiers.
 */
public class VcApptiers {

    private static final TechnologyCode VM = RegisteredProductInsight.TECHNOLOGY_VM;

    public VcApptiers() {
    }

    public void doWork() throws PssInternalException {
        // Runs first so that the VC tiers copied to VMs below already include the tiers added
        // here.
        connectVcToEnvironmentByVm();

        setVmTiersByVc();
    }

    /**
     * Updates all application tiers for VMs based on VC.
     */
    private void setVmTiersByVc() throws PssInternalException {
        for (DbInstance vmInstance : DbInstances.loadByTechnologyOnAllProxies(VM, false)) {
            setVmTiersByVc(vmInstance);
        }
    }

    /**
     * Updates application tiers for a given VM.
     * @param vmInstance a VM
     */
    private void setVmTiersByVc(DbInstance vmInstance) throws PssInternalException {
        DbInstances vcInstances = vmInstance.getDependentMajorInstances().getMajorInstances();
        // A VM with no major instance is removed entirely, not just cleared of tiers.
        if (vcInstances.size() == 0) {
            new EntityInstance(vmInstance)
                    .remove(false);

            return;
        }

        // Only the first major instance decides the VM's tiers.
        DbInstance vcInstance = vcInstances.getFirst();
        DbAppTiers vcTiers =  vcInstance.getAppTiers().getApptiers();
        DbAppTiers vmTiers = vmInstance.getAppTiers().getApptiers();

        //add tiers of the VC to VM
        for (DbAppTier tier : vcTiers) {
            new EntityInstanceTier(vmInstance,tier)
                    .add(false);
        }

        //remove redundant tiers from VM
        vmTiers.removeAll(vcTiers);
        // vmTiers was read before the adds above. After removeAll it holds only the tiers the VM
        // had but the VC lacks.
        for (DbAppTier tier : vmTiers) {
            new EntityInstanceTier(vmInstance, tier)
                    .remove(true, false);
        }
    }

    /**
     * Connect VCs to environments by VM.
     */
    private void connectVcToEnvironmentByVm() throws PssInternalException {
        for (DbEnvironment dbEnvironment : DbEnvironments.loadAll()) {
            connectVcToEnvironmentByVm(dbEnvironment);
        }
    }

    /**
     * Connect VCs to environment by VM.
     * Find all VMs in the environment, find tier by environment or create a new tier by environment.
     * @param dbEnvironment the db environment
     */
    private void connectVcToEnvironmentByVm(DbEnvironment dbEnvironment) throws PssInternalException {
        DbInstances vcInstances = getVcInstancesByVm(dbEnvironment);
        // Returning here keeps a tier from being created for an environment with no VCs.
        if (vcInstances.size() == 0)
            return;

        DbAppTier dbAppTier = RecommendVc.getOrCreateTier(dbEnvironment);

        connectVcInstances(dbAppTier, vcInstances);
    }

    /**
     * Returns all VC instances for a given database environment by VM instances.
     * @param dbEnvironment a given environment
     * @return specific VC instances in the environment
     */
    private DbInstances getVcInstancesByVm(DbEnvironment dbEnvironment) throws PssInternalException {
        DbInstances vcInstances = new DbInstances();

        for (DbServer dbServer : dbEnvironment.getServers()) {
            // The VM instance is looked up under the server's own name. Servers without one are
            // skipped.
            DbInstance vmInstance = DbInstance.loadByServerTechnologyAndName(dbServer, VM, dbServer.getName(), true, false);
            if (vmInstance == null)
                continue;

            DbInstances vmMajorInstances = vmInstance.getDependentMajorInstances().getMajorInstances();
            if (vmMajorInstances.size() == 0)
                continue;

            DbInstance vcInstance = vmMajorInstances.getFirst();

            // Several VMs can share one VC, which is collected once.
            vcInstances.addIfNotExists(vcInstance);
        }

        return vcInstances;
    }

    /**
     * Creates and adds VC instances to specified VC tier.
     * @param vcTier a VC tier
     * @param vcInstances a VC instances
     * @throws PssInternalException
     */
    private void connectVcInstances(DbAppTier vcTier, DbInstances vcInstances) throws PssInternalException {
        // Read once, so VCs already on the tier are skipped rather than added again.
        DbInstances apptierInstances = vcTier.getInstanceAppTiers().getInstances();

        for (DbInstance vcInstance : vcInstances) {
            if (apptierInstances.contains(vcInstance))
                continue;

            new EntityInstanceTier(vcInstance, vcTier)
                    .add(false);
        }
    }

}
