/*
 * Finds VM-technology instances on all proxies whose app tier sits under a different proxy than
 * the app tier of their first major instance, and moves each one onto a VC-technology app tier in
 * that instance's environment. doWork does the scan and the comparison. getOrCreateVcTier returns
 * the first sorted VC tier of the environment, or creates one if none exists, and
 * setVmInstanceToVcTiers links the VM to it and removes its earlier links.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;

public class VcApptiersFix
{
	private static final TechnologyCode VM = RegisteredProductInsight.TECHNOLOGY_VM;
	private static final TechnologyCode VC = RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER;
	
	public void doWork() throws PssInternalException
	{
		DbInstances vms = DbInstances.loadByTechnologyOnAllProxies(VM, true);
		DbInstance vm, vc;
		DbAppTiers vcApptiers;
		DbAppTiers vmApptiers;
		DbAppTier destApptier;
		DbEnvironment vcEnvironment;
		
		for(Iterator<DbInstance> iter = vms.iterator(); iter.hasNext();)
		{
			vm = iter.next();
			// The first major dependent instance is taken as the VC side, and only it is compared.
			vc = vm.getDependentMajorInstances().getMajorInstances().getFirst();
			vcApptiers = vc.getAppTiers().getApptiers();
			vmApptiers = vm.getAppTiers().getApptiers();
			
			//no need to do anything if one of the instances has no apptier
			if(vcApptiers.size() == 0 || vmApptiers.size() == 0)
				continue;

			vcEnvironment = vcApptiers.getFirst().getEnvironment();

			//we have a VC instance and VM minor instance
			if (vcEnvironment.getProxy().getId() != vmApptiers.getFirst().getEnvironment().getProxy().getId())
			{ //we have a mismatch. 
				destApptier = getOrCreateVcTier(vcEnvironment);
				setVmInstanceToVcTiers(vm, destApptier);					
			}
		}
	}
	
	private void setVmInstanceToVcTiers(DbInstance vmInstance, DbAppTier vcApptier) throws PssInternalException
	{
		// The VM's tier links are read before the new link is added. The loop then deletes each
		// entry of that collection after the VC link exists.
		DbInstanceAppTiers apptiers = vmInstance.getAppTiers();
		EnhancedDbInstanceApptier toDelete;
		
		DbInstanceAppTier instanceAppTier = new DbInstanceAppTier(vmInstance, vcApptier, true);
		instanceAppTier.add();
		
		for(Iterator<EnhancedDbInstanceApptier> iter = apptiers.iterator(); iter.hasNext();)
		{
			toDelete = iter.next();
			toDelete.delete();
		}
	}
	
	private DbAppTier getOrCreateVcTier(DbEnvironment vcDbEnvironment) throws PssInternalException
	{
		// Loading sorted and taking the first entry makes the choice repeatable when an
		// environment has several VC tiers.
		DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(vcDbEnvironment, VC);
		
		if(tiers.size() > 0)
			return tiers.getFirst();

		// The new tier takes the VC technology's resource text as its name, and its technology
		// record is loaded by code.
		EntityAppTier vcTier = new EntityAppTier(VC.getResourceTextSafe(), vcDbEnvironment, DbTechnology.loadByCode(VC, true));
		return vcTier.add();
	}
}
