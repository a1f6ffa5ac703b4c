package com.sydalia.infra.sitemap.core;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per instance, the environments it is connected to and its technology, loaded once from
 * the database. Slice sizes are fetched from each proxy on first use. Only m_proxySlices is a
 * synchronized map; the two instance maps are plain HashMaps.
 */
public class EnvironmentsSliceSizesCache {
	// instanceId --> relatedEnvironments
	private HashMap<Integer,HashSet<Integer>> m_instanceEnvironments;
	// connection between instanceId to its technology - to make sure an instance is an sts instance since most of the instances are not sts instances
	private HashMap<Integer,String> m_instanceTechnology;
	/**
	 * A single shared cache, created in getInstance and dropped in clearCache, both under the
	 * class lock.
	 */
	private static volatile EnvironmentsSliceSizesCache m_instance;
	private Map<Integer, EnvironmentsSliceSizesCachePerProxy> m_proxySlices = 
		      Collections.synchronizedMap(new HashMap<Integer, EnvironmentsSliceSizesCachePerProxy>());

	
	private EnvironmentsSliceSizesCache() throws PssInternalException {
		m_instanceEnvironments = new HashMap<Integer, HashSet<Integer>>();
		m_instanceTechnology = new HashMap<Integer, String>();
		loadInstances();
	}
	
	/**
	 * An instance listed in several rows collects every environment, and its technology is taken
	 * from the last row. Integer.parseInt throws if an id column is null or not numeric.
	 */
	private void loadInstances() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetEnvironmentsAndInstances", "in_sts.xml");
		while(query.skipToNextRow()) {
			HashMap<String, String> row = query.getCurrentRowValues();
			Integer environmentId = Integer.parseInt(row.get("ENVIRONMENT_ID"));
			Integer instanceId = Integer.parseInt(row.get("INSTANCE_ID"));
			String instanceTechinology = row.get("INSTANCE_TECHNOLOGY");
			addToCache(environmentId,instanceId, instanceTechinology);
		}
		
	}

	private void addToCache(Integer environmentId, Integer instanceId, String instanceTechnology) {
		if (!m_instanceEnvironments.containsKey(instanceId))
			m_instanceEnvironments.put(instanceId, new HashSet<Integer>());
		
		m_instanceEnvironments.get(instanceId).add(environmentId);
		m_instanceTechnology.put(instanceId,instanceTechnology);
	}
	
	
	/**
	 * Must be called on the main thread. The first call after start or after clearCache runs the
	 * database query.
	 */
	public static synchronized EnvironmentsSliceSizesCache getInstance() 
			throws PssInternalException {
		MainThread.verifyMainThread();
		
		if(m_instance == null)
			m_instance = new EnvironmentsSliceSizesCache();
		
		return m_instance;
	} // getInstance
	
	/**
	 * Only drops the reference, so the next getInstance reloads. Callers still holding the old
	 * object keep its data.
	 */
	public static synchronized void clearCache() throws PssInternalException {
		m_instance = null;
	} // clearCache
	
	/**
	 * An environment the proxy did not report falls back to the DEFAULT_ENVID entry. If that entry
	 * is missing too, unboxing the null to int throws NullPointerException.
	 */
	public int getEnvironmentSliceSize(int proxyId, int environmentId) throws PssInternalException {

		EnvironmentsSliceSizesCachePerProxy proxySizes = getProxySizes(proxyId);
		Integer sliceSize = proxySizes.getEnvironmentSliceSize(environmentId);
		if (sliceSize==null)
			sliceSize  = proxySizes.getEnvironmentSliceSize
							(SliceSizeDataManager.DEFAULT_ENVID);
		return sliceSize;
	}

	private EnvironmentsSliceSizesCachePerProxy getProxySizes(int proxyId)
			throws PssInternalException {
		// The get and the put are separate calls, so two threads can both build an entry and send
		// the proxy request. The last put wins.
		EnvironmentsSliceSizesCachePerProxy proxy = m_proxySlices.get(proxyId);
		if (proxy == null) {
			proxy = new EnvironmentsSliceSizesCachePerProxy(proxyId);
			m_proxySlices.put(proxyId, proxy);
		}
		return proxy;
	}
	
	
	// this function filters out the non-sts instances,
	// for which no slice size validation is needed.
	// it answers the question
	// "is the instance which I want to connect to this environment an sts instance?" 
	private boolean isStsInstance(int instanceId) {
		String instanceTechnology = m_instanceTechnology.get(instanceId);
		// An instance that was neither loaded nor connected here counts as non-sts, so it is not
		// validated.
		if (instanceTechnology == null)
			return false;
		
		String dotnetTech = RegisteredProductDotNet.TECHNOLOGY_DOTNET.getCode();
		String j2eeTech = RegisteredProductJ2ee.TECHNOLOGY_J2EE.getCode();
		String webTech = RegisteredProductWeb.TECHNOLOGY_WEB.getCode();
		String insightTech = RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER.getCode();
		
		return 	dotnetTech.equals(instanceTechnology) || j2eeTech.equals(instanceTechnology) || webTech.equals(instanceTechnology) 
				|| insightTech.equals(instanceTechnology);
	}

	// this function is to DISCONNECT INSTANCE from environment in the cache
	// for example, when instance PRD moves environment it disconnects from DEV
	// and connects to other environment -> for example QA
	public void disconnectInstanceFromEnvironment(Integer environmentId, Integer instanceId) {
		if (m_instanceEnvironments.containsKey(instanceId))
			m_instanceEnvironments.get(instanceId).remove(environmentId);
	}
	
	
	
	// this function is to CONNECT INSTANCE to environment 
	// for example, when instance PRD connects to DEV 
	public void connectInstanceToEnvironment(int environmentId, int instanceId,String instanceTechnology) {
		if (!m_instanceEnvironments.containsKey(instanceId))
			m_instanceEnvironments.put(instanceId, new HashSet<Integer>());
		m_instanceEnvironments.get(instanceId).add(environmentId);
		
		m_instanceTechnology.put(instanceId, instanceTechnology);
	}

	private Integer getInstanceSliceSize(int proxyId, int instanceId,Integer defaultSliceSize) throws PssInternalException {
		HashSet<Integer> instanceEnvironments = m_instanceEnvironments.get(instanceId);

		// With no known environment the caller's default is returned, so the later comparison with
		// that same value passes.
		if (instanceEnvironments == null || instanceEnvironments.size() == 0)
			return defaultSliceSize;
		
		// Only one environment is consulted. HashSet order is not defined, so with several
		// environments any of them may be picked.
		int environmentId=m_instanceEnvironments.get(instanceId).iterator().next();
		
		return getEnvironmentSliceSize(proxyId, environmentId);
	}

	// throws when the environments do not all have the same slice size on the proxy
	public void checkAllEnvironmentsSame(int proxyId, List<Integer> environmentIds) throws PssInternalException {
		Integer firstSliceSize = null;
		for (Integer environmentId : environmentIds) {
			int sliceSize = getEnvironmentSliceSize(proxyId, environmentId);
			if (firstSliceSize == null)
				firstSliceSize = sliceSize;
			else if (firstSliceSize != sliceSize) {
				InfraException e = new InfraException(11117
					, "can not connect the instance to environments with different timeslice sizes");
				e.setParameter("timeslice-size", firstSliceSize);
				throw e;
			}
		}
	}

	// verifies that connecting the instance to the new environment keeps the timeslice
	// size of the instance unambiguous, and throws otherwise
	public void verifyStsValidity(Integer newEnvironmentId, Integer currentEnvironmentId, boolean operationIsMove,DbInstance dbInstance, DbAppTier newDbApptier) 
			throws PssInternalException {
		int instanceId = dbInstance.getId();
		if (!isStsInstance(instanceId))
			return; // non sts instance
		
		int proxyId = dbInstance.getServer().getProxy().getId();
		
		int newEnvironmentSliceSize = getEnvironmentSliceSize(proxyId, newEnvironmentId);
		
		// when the operation is a move, the instance is disconnected from the current environment
		// in the cache, because after the operation it will not be connected to it anymore
		// pay attention cache does not affect the system state
		if (currentEnvironmentId != null && operationIsMove) {
			disconnectInstanceFromEnvironment(currentEnvironmentId, instanceId);
		}
		// The new environment's size is passed as the default, so an instance with no environments
		// always matches it.
		int instanceSliceSize = getInstanceSliceSize(proxyId, instanceId, newEnvironmentSliceSize);
		
		// Both sides are int, so this compares numbers, not Integer references.
		if (instanceSliceSize != newEnvironmentSliceSize) {
			InfraException e =new InfraException(11117
				, "can not connect the instance to environment while it is also connected to another environment with different timeslice size");
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbApptier.getEnvironment().getName());
			e.setParameter("timeslice-size", instanceSliceSize);
			if (currentEnvironmentId != null && operationIsMove)
				connectInstanceToEnvironment(currentEnvironmentId, instanceId,dbInstance.getTechnology().getCode());
			throw e;
		}
		
		// After a passed check the current environment is put back. The new environment is not
		// added to the cache here.
		if (currentEnvironmentId != null && operationIsMove) {
			connectInstanceToEnvironment(currentEnvironmentId, instanceId,dbInstance.getTechnology().getCode());
			
		}
		return;
	}

			
}
