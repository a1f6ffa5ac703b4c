/*
 * Links a virtual server's instance to a VC (virtual center) tier in its environment, or
 * recommends creating a VC when none exists. The flow starts only for servers that have a listener
 * and are virtual machines. It always ensures a VC tier exists, then either attaches the VC
 * managing the server's VM instance or, when no VM instance exists and no VC instance exists
 * anywhere, records a "vm-server" VC recommendation.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeVc;
import com.sydalia.shared.exception.PssInternalException;

public class RecommendVc extends RecommendAbstract
	{
    public static final int RESOURCE = 11250;
	private static final String RECOMMEND_NAME = "vm-server";
	private static final TechnologyCodeVc VC = RegisteredProductInsight.TECHNOLOGY_VC;
	public static final String SOURCE_SERVER_ID = "source-server-id";

	public RecommendVc(SetupProcess setupProcess) throws PssInternalException
		{
		// The cast happens before the start check, so a non-tier process throws even when
		// recommending would not be allowed.
		SetupProcessTier setupProcessTier = (SetupProcessTier)setupProcess;
		if(!isRecommendStartAllowed(setupProcessTier)) return;
		DbInstance source = setupProcessTier.getDbInstance();
		DbServer serverInstance = setupProcessTier.getInstanceDbServer();
		if(RegisteredProductInfrastructure.containsListener(serverInstance, true) == false) return;
		if(serverInstance.getVm() == false) return;
		// The tier is fetched or created before it is known whether it will be used. A VM server
		// in an environment without a VC tier therefore gets one created even when only a
		// recommendation follows.
		DbAppTier tier = getOrCreateTier(source);
		// The VM instance is looked up by the server's own name with the VM technology on that
		// same server.
		DbInstance vmInstance = DbInstance.loadByServerTechnologyAndName(serverInstance, RegisteredProductInsight.TECHNOLOGY_VM, serverInstance.getName(), true, false);
		if(vmInstance == null)
		    {
            DbInstances vcInstances = DbInstances.loadByTechnology(serverInstance.getProxy(), VC,false);
            // At most one VC recommendation is made overall: once any VC instance exists, servers
            // without a VM instance get nothing.
            if(vcInstances.size() == 0) addVcRecommend(source);
		    }
		else addExistingVc(vmInstance,tier);
		}

	private void addExistingVc(DbInstance vmInstance,DbAppTier tier) throws PssInternalException
		{
		// Only the first major instance that the VM depends on is treated as its VC, and the VM is
		// assumed to have at least one.
		DbInstance vcInstance = vmInstance.getDependentMajorInstances().getFirst().getMajorInstance();
		// This check keeps a VC already linked to the tier from being linked twice.
		if(vcInstance.getAppTiers().getApptiers().contains(tier)) return;
		new EntityInstanceTier(vcInstance,tier).add(false);
		}

	private DbAppTier getOrCreateTier(DbInstance dbInstance) throws PssInternalException
		{
		// The environment comes from the instance's first app tier.
		DbEnvironment environment = dbInstance.getAppTiers().getFirstAppTier().getEnvironment();
		return getOrCreateTier(environment);
		}
	
	public static DbAppTier getOrCreateTier(DbEnvironment environment) throws PssInternalException
	    {
        DbAppTiers vcAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, VC);
        // When several VC tiers exist, the first in sorted order is reused.
        if(vcAppTiers.size() > 0) return vcAppTiers.getFirst();
        EntityTier entityTier = new EntityTier(VC.getResourceTextSafe(), environment, VC);
        return entityTier.add(false);
	    }

	private void addVcRecommend(DbInstance dbInstance) throws PssInternalException
		{
		Parameters parameters = new Parameters();
		parameters.setParameter("instance-name", RECOMMEND_NAME);
		// The source server's id is stored with the recommendation, alongside the fixed instance
		// name, to record which server triggered it.
		parameters.setParameter(SOURCE_SERVER_ID, dbInstance.getServer().getId());
		setRecommendData(dbInstance, VC,RECOMMEND_NAME,RECOMMEND_NAME,parameters);
		}

	@Override
	protected int getReasonResource() throws PssInternalException
		{
		return RESOURCE;
		}

	}
