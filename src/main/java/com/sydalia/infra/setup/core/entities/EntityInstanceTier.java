package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.recommend.RecommendAbstract;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.infra.sitemap.core.EnvironmentsSliceSizesCache;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeVc;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * 
 * Connects an instance to an app tier and removes that connection. <br>
 * Creates a tier with vc technology if the server of the instance is a virtual machine <br>
 * Creates tiers by the install recommends of the instance. <br>
 * Base instances (os, storage mapping, vc) of the same server are connected to the environment as well, <br>
 * and the connection is spread to the cluster instances and to auto added dependent instances. <br>
 */

public class EntityInstanceTier
{
	
	// PARAMETERS
	private static final TechnologyCodeVc VC = RegisteredProductInsight.TECHNOLOGY_VC;
	
	// VARIABLES
	private DbInstance m_instance;
	private DbAppTier m_tier;
	
	// CONSTRUCT
	public EntityInstanceTier(DbInstance instance, DbAppTier apptier)
	{
		m_tier = apptier;
		m_instance = instance;
	}
	
	public EntityInstanceTier(DbInstanceAppTier dbInstanceApptier) throws PssInternalException
	{
		this(dbInstanceApptier.getInstance(), dbInstanceApptier.getAppTier());
	}
	
	/**
	 * Order matters: the instance is linked first, so the cluster step below also spreads this
	 * tier. Base instances are then added through their own add(). That nested add ends at the
	 * self check in connectBaseInstance, or earlier when the base is already in the environment.
	 */
	public void add(boolean syncAndInform) throws PssInternalException
	{
		connect(m_instance, m_tier);
		
		// Create VC tier when the instance server is a vm
		createVcTier();
		
		// Must run after connect(), because the cluster union is read from the links that already
		// exist.
		connectClusterInstances();
		connectBaseInstance(syncAndInform, RegisteredProductInsight.TECHNOLOGY_OS); 
		connectBaseInstance(syncAndInform, RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING);
		connectVcInstance(syncAndInform);
		
		// if the new is vc, its vm minor instances must be connected
		followTechnologyByAnother(RegisteredProductInsight.TECHNOLOGY_VC, RegisteredProductInsight.TECHNOLOGY_VM, syncAndInform);	
		
		// if the new is mapping, its storage minor instances must be connected
		followTechnologyByAnother(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, RegisteredProductStorage.TECHNOLOGY_STORAGE, syncAndInform);			

		// Create all needed app-tiers by recommendations.
		createTierByRecommendations();
		
		
	} // end of function add
	
	// ADD VC TIER
	private void createVcTier() throws PssInternalException
	{
		// ACTION PERMISSION!
		if (!m_instance.getServer().getVm())
		{
			return; // when the instance is not part of virtual tree there is no need to connect it to vc
		}
		
		// RUN
		DbEnvironment application = m_tier.getEnvironment();
		
		// not create duplicate by technology!
		if (DbAppTiers.loadByEnvironmentAndTechnologySorted(application, VC).size() > 0)
		{
			return; // one app tier is enough.
		}
		
		// new tier
		new EntityTier(VC.getResourceTextSafe(), application, VC).add(false);
	
	} // end of function createVcTier
	
	/**
	 * Runs only when this instance has the main technology. Each follower goes through a full
	 * add(), so its own base, cluster and recommendation steps run as well.
	 */
	private void followTechnologyByAnother(TechnologyCode mainTechnology, TechnologyCode follower, boolean syncAndInform) throws PssInternalException
	{
		// only instances of the main technology are followed
		if (!m_instance.getTechnologyCode().equals(mainTechnology))
		{
			return;
		}
		
		// handle the minor instances of the follower technology
		DbInstances followers = m_instance.getDependentMinorInstances().getMinorInstances().filterByTechnology(follower);
		for (DbInstance followingInstance: followers)
		{
			// connect the found components to the current tier.
			new EntityInstanceTier(followingInstance, m_tier).add(syncAndInform);
		}
		
	} // end of function followTechnologyByAnother
	
	// invoke app tiers to be connected links
	private void createTierByRecommendations() throws PssInternalException
	{
		// local technology collection
		TechnologiesCodes technologies = new TechnologiesCodes();
		
		// local reference
		DbInstance dbInstance = m_instance;
		
		// rules collection for technologies
		DbInstallRecommends recommends = DbInstallRecommends.loadBySourceInstance(dbInstance).filterByIgnore(false);
		
		for (DbInstallRecommend recommend: recommends)
		{
			technologies.add(recommend.getTechnology());
		}
		
		// reference creation for this application
		DbEnvironment dbEnvironment = m_tier.getEnvironment();
		
		// run the list of technologies, to open tier for each one of them.
		for (TechnologyCode technology: technologies.getAll())
		{
			RecommendAbstract.addTierForRecommend(dbEnvironment, technology);
		}
		
	} // end of function createTierByRecommendations
	
	// CONNECT VC
	private void connectVcInstance(boolean syncAndInform) throws PssInternalException
	{
		// base if impossible
		if (RegisteredProductInsight.TECHNOLOGY_VM.equals(m_instance.getTechnologyCode()))
		{
			return; // no link between the VM entity to VC (only on physical entities like ESX
		}
		
		if (VC.equals(m_instance.getTechnologyCode()))
		{
			return; // if the instance is vc theoritical return
		}
		
		// works
		DbProxy proxy = m_instance.getProxy();
		DbServer server = m_instance.getServer();
		
		// The VM instance is found by this server's name under the same proxy. Both VM and VC
		// instances are skipped above, so only non-VM, non-VC instances reach here.
		DbInstance vmInstance = DbInstance.loadByProxyTechnologyAndName(proxy, RegisteredProductInsight.TECHNOLOGY_VM, server.getName(), true, false);
		if (vmInstance == null)
		{
			return; // only on virtual environment
		}
				
		// check if has vc client
		DbInstanceDependencies instanceDependencies= vmInstance.getDependentMajorInstances();
		if (instanceDependencies.size() == 0)
		{
			return; // not connected to vc client
		}
		
		// get the vc server instance.
		DbInstance vcInstance = instanceDependencies.getFirst().getMajorInstance();
		
		// reference creation for this application
		DbEnvironment dbEnvironment = m_tier.getEnvironment();
		
		// connect VC
		connectBaseInstance(dbEnvironment, vcInstance, syncAndInform);
		
	} // end of function connectVcInstance
	
	private void connectBaseInstance(boolean syncAndInform, TechnologyCode baseTechnology) throws PssInternalException
	{
		if (baseTechnology.equals(m_instance.getTechnologyCode()))
		{
			return; // prevent instance with self to be connected.
		}
		
		// Storage mapping is linked only to technologies it reports as supported. Other base
		// technologies have no such filter.
		if (baseTechnology.equals(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING))
		{
			if (!RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(m_instance.getTechnologyCode()))
			{
				return; // no link between two common instances to storage mapping
			}
		}
		
		// works
		DbProxy proxy = m_instance.getProxy();
		DbServer server = m_instance.getServer();
		
		DbInstance baseInstance = DbInstance.loadByProxyTechnologyAndName(proxy, baseTechnology, server.getName(), true, false);
		if (baseInstance == null)
		{
			return; // not connected to base
		}
		
		// reference creation for this application
		DbEnvironment dbEnvironment = m_tier.getEnvironment();
		
		// connect base
		connectBaseInstance(dbEnvironment, baseInstance, syncAndInform);
	}
	
	// BASE CONNECTOR -> used by other entities!
	public static void connectBaseInstance(DbEnvironment dbEnvironment, DbInstance baseInstance
			, boolean syncAndInform) throws PssInternalException
	{
		// check if already connected
		DbInstances environmentInstances = DbInstances.loadByEnvironmentAndTechnology(dbEnvironment, baseInstance.getTechnologyCode(), true);
		
		// This is an early exit, so neither add nor sync runs when the base instance already has
		// this technology in the environment.
		if (environmentInstances.contains(baseInstance))
		{
			return; // skip action - the instance exist
		}
		
		// get apptier instance 
		DbAppTier baseTier = getBaseApptier(dbEnvironment, baseInstance.getTechnologyCode());

		// connection
		
		new EntityInstanceTier(baseInstance, baseTier).add(syncAndInform);
		
		// sync and inform
		if (!syncAndInform)
		{
			return;	
		}
		
		// Sync and inform run only after a real new link. A nested add inside the call above may
		// already have synced for its own bases.
		SyncProxy.syncToProxy(dbEnvironment.getProxy().getId(), true, false, false, false, true);
		Environments.inform(baseInstance);
		
	}
	
	/**
	 * Reuses the environment's tier of this technology, or creates one named by the technology's
	 * resource text.
	 */
	private static DbAppTier getBaseApptier(DbEnvironment dbEnvironment, TechnologyCode technologyCode) throws PssInternalException
	{
		DbAppTier appTier = DbAppTier.loadByEnvironmentAndTechnology(dbEnvironment, technologyCode, false);
		if (appTier == null)
		{
			appTier = new EntityTier(technologyCode.getResourceTextSafe(), dbEnvironment, technologyCode, null).add(false);
		}
		return appTier;
	}

	private void connectClusterInstances() throws PssInternalException
	{
		// add Current instance cluster tiers to All cluster instances
		DbCluster dbCluster = m_instance.getCluster();

		if (dbCluster == null)
		{
			return;
		}

		handleCluster(dbCluster);
	}

	/**
	 * Gives every cluster instance the union of all members' tiers. Example: A in T1 and B in T2
	 * both end in T1 and T2.
	 */
	public static void handleCluster(DbCluster dbCluster) throws PssInternalException
	{
		DbAppTiers clusterAppTiers = getClusterAppTiers(dbCluster);

		updateInstanceAppTiers(dbCluster, clusterAppTiers);
	}

	private static void updateInstanceAppTiers(DbCluster dbCluster, DbAppTiers clusterAppTiers) throws PssInternalException
	{
		for (DbInstance dbInstance : dbCluster.getInstances(true))
		{
			DbAppTiers instanceAppTiers = dbInstance.getAppTiers().getApptiers();

			DbAppTiers requiredAppTiers = new DbAppTiers();

			requiredAppTiers.addAll(clusterAppTiers);

			// Only the missing links are added; connect() would skip existing ones anyway.
			requiredAppTiers.removeAll(instanceAppTiers);

			for (DbAppTier dbAppTier : requiredAppTiers)
			{
				connect(dbInstance, dbAppTier);
			}
		}
	}

	private static DbAppTiers getClusterAppTiers(DbCluster dbCluster) throws PssInternalException
	{
		DbAppTiers appTiers = new DbAppTiers();

		for (DbInstance dbInstance : dbCluster.getInstances(true))
		{
			appTiers.addIfNotExist(dbInstance.getAppTiers().getApptiers());
		}

		return appTiers;
	}

	/**
	 * Does nothing when the link exists. The row is added before recursing into auto-added minor
	 * instances, so a dependency cycle stops at that check.
	 */
	private static void connect(DbInstance dbInstance, DbAppTier dbAppTier) throws PssInternalException
	{

		DbInstanceAppTier dbInstanceAppTier = DbInstanceAppTier.load(dbInstance, dbAppTier, false);

		if (dbInstanceAppTier != null)
		{
			return;
		}

		dbInstanceAppTier = new DbInstanceAppTier(dbInstance, dbAppTier, true);

		dbInstanceAppTier.add();

		
		for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances())
		{
			if (dbInstanceDependency.getMinorInstance().getTechnologyCode().isAutoAdded())
			{
				connect(dbInstanceDependency.getMinorInstance(), dbAppTier);
			}
		}
	}

	/**
	 * The environment is read first because removeHandleTier may delete the tier.
	 */
	public void remove(boolean removeEmptyAppTier, boolean syncAndInform) throws PssInternalException
	{
		
		DbEnvironment keepBeforeDelete = m_tier.getEnvironment();
		
		// this action needs to be before the delete of the apptiers!
		removeInstanceTier(m_instance);

		// All cluster instances of Current instance cluster must be deleted on current apptiers
		removeClusterTier();

		removeHandleTier(removeEmptyAppTier);
		
		// Remove from cache
		updateCacheDisconnect(keepBeforeDelete.getId(), m_instance.getId());
		
		if (syncAndInform)
		{
			SyncProxy.syncToProxyStandard(m_instance.getProxy().getId());
			Environments.inform(m_instance);
		}
		
	} // end of function remove
	
	// CACHE DISCONNECT UPDATE
	
	public static void updateCacheDisconnect(Integer environmentId, Integer instanceId) throws PssInternalException
	{
		SmartLinkCache.getInstance().disconnectInstanceFromEnvironment(environmentId, instanceId);
		EnvironmentsSliceSizesCache.getInstance().disconnectInstanceFromEnvironment(environmentId, instanceId);
	}
	
	// CACHE CONNECT UPDATE
	public static void updateCacheConnect(Integer environmentId, Integer instanceId, TechnologyCode instanceTechnology) throws PssInternalException
	{
		SmartLinkCache.getInstance().connectInstanceToEnvironment(environmentId, instanceId, instanceTechnology.getCode());
		EnvironmentsSliceSizesCache.getInstance().connectInstanceToEnvironment(environmentId, instanceId, instanceTechnology.getCode());
	}
	
	private void removeHandleTier(boolean removeEmptyAppTier) throws PssInternalException
	{
		// Reloaded by id so the count reflects the links just deleted.
		DbAppTier updatedAppTier = DbAppTier.loadById(m_tier.getId(), true);
		// current tier handle
		if (removeEmptyAppTier && updatedAppTier.getInstanceAppTiers().size() == 0)
		{
			new EntityTier(updatedAppTier).remove(true);
		}
	}

	private void removeClusterTier() throws PssInternalException
	{
		DbCluster dbCluster = m_instance.getCluster();

		if (dbCluster == null)
		{
			return;
		}

		// The list includes m_instance, whose link is already gone, so that call does nothing.
		for (DbInstance dbInstance : dbCluster.getInstances(true))
		{
			removeInstanceTier(dbInstance);
		}
	}

	private void removeInstanceTier(DbInstance dbInstance) throws PssInternalException
	{
		DbInstanceAppTier dbInstanceAppTier = DbInstanceAppTier.load(dbInstance, m_tier, false);

		if (dbInstanceAppTier == null)
		{
			return;
		}

		// Deleted before recursing, so a dependency cycle ends when it finds no link.
		dbInstanceAppTier.delete();

		for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances())
		{
			if (dbInstanceDependency.getMinorInstance().getTechnologyCode().isAutoAdded())
			{
				removeInstanceTier(dbInstanceDependency.getMinorInstance());
			}
		}
	}

	/**
	 * Returns the exception rather than throwing it. It is null when there is no cluster or the
	 * cluster has at most one instance, since only then would the change not spread to other
	 * instances. The CLI gets a different resource.
	 */
	public static InfraException getClusterChangeError(DbInstance dbInstance, boolean isCli)
			throws PssInternalException
	{
		if (dbInstance.getCluster() == null)
		{
			return null;
		}

		if (dbInstance.getCluster().getInstances(true).size() <= 1)
		{
			return null;
		}

		int resource;

		if (isCli)
		{
			resource = 17911;
		}
		else
		{
			resource = 17910;
		}

		InfraException e = new InfraException(resource, "approve cluster change");

		return e;
	}
	

	
} // end of class EntityInstanceTier
