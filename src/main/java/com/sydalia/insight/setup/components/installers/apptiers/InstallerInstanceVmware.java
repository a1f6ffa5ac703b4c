/*
 * Installer hooks for a VMware instance whose registry entries live at the path returned by
 * SetupProcessAppTierVmware.getRegistryProduct. Add and edit write nothing, while remove deletes
 * that path. Before the base uninstall or database removal runs, removeMinorInstances walks the
 * dependent minor instances of the same technology, keeping or deleting each, and informs the
 * affected servers once at the end.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierVmware;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

/**
 * This class responsible for registry delete and maintains all the parameters<br>
 * of an instance.
 */
public class InstallerInstanceVmware extends InstallerInstance {

    public InstallerInstanceVmware( SetupProcess p_setupProcess )
                    throws PssInternalException {
        super( p_setupProcess );
    }

    @Override
    protected void registryAdd() throws PssInternalException {
    }

    @Override
    protected void registryEdit() throws PssInternalException {
    }

    @Override
    protected void registryRemove() throws PssInternalException {
        RegistryWrapper.delete( getInstanceRegistryPath(), getSetupProcess() );
    }

    private String getInstanceRegistryPath() throws PssInternalException {
        return SetupProcessAppTierVmware.getRegistryProduct(getSetupProcess());
    }

    @Override
    protected String getInstanceVendor() throws PssInternalException {
        return "VMWARE";
    }    

    @Override
    protected void doUninstall() throws PssInternalException {
    	// Minor instances are handled before super.doUninstall(); with the check on, those whose
    	// technology supports historical data are kept as unmonitored.
    	removeMinorInstances(true);
    	super.doUninstall();
    }
    
    @Override
    protected void dbRemove() throws PssInternalException {
    	// Database removal passes false, so every dependent minor instance is deleted, including
    	// those that uninstall would keep.
    	removeMinorInstances(false);
    	super.dbRemove();
    }

    // Removes the dependent minor instances (VMs). When checkShowHistoricalDataSupported is set, VMs whose
    // technology supports showing historical data are only marked as not monitored instead of being deleted.
    private void removeMinorInstances( boolean checkShowHistoricalDataSupported ) throws PssInternalException {
    	SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
        DbInstance vmwarecenterInstance = process.getDbInstance();
        // Only dependencies whose major technology equals this center instance's technology are
        // handled.
        LinkedList<DbInstanceDependency> depends = vmwarecenterInstance.getDependentMinorInstances().filterByMajorTechnology(vmwarecenterInstance.getTechnology());
		// Collects the servers touched by the removals, so they are synced and informed once after
		// the loop rather than once per VM.
		InformDelayedServers informServers = new InformDelayedServers();
		for (DbInstanceDependency depend : depends){
			DbInstance minorInstance = depend.getMinorInstance();
			if (checkShowHistoricalDataSupported && minorInstance.getTechnology().getTechnologyCode().isShowHistoricalDataSupported()){
				minorInstance.setMonitored(false);
				minorInstance.update();
			} else {
				// A progress message naming the VM's server is shown before each deletion.
				UiMessage message = new UiMessage(17736, "removing VM");
				message.setParameter("server", minorInstance.getServer().getName());
				GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), message);
				
				// The dependency row is deleted before the minor instance entity is removed.
				depend.delete();
				new EntityInstance(minorInstance).remove(true, informServers);
			}
		}
		informServers.syncAndInform(getSetupProcess().getProxy().getId());
    }

}
