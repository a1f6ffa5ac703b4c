/*
 * Tracks which translated instance ids have already received their current settings, so that a
 * response carries the smartlink and slice-size parameters only when needed. They are added for
 * install requests, for requests whose header sets restart, and for instances not yet marked ok.
 * setInstanceOk marks an instance. inform and informAll clear marks and the slice-size cache so
 * the next request receives fresh values. initOnlyOnce must run before getInstance, which returns
 * null until then.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.EnvironmentsSliceSizesCache;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;
import java.util.Iterator;

public class ThinConnectedInstances
{
	private static volatile ThinConnectedInstances m_instance;

	private HashSet<Integer> m_instancesOk;
	
	public ThinConnectedInstances()
	{
		m_instancesOk = new HashSet<Integer>();
	}
	
	public static void initOnlyOnce()
	{
		m_instance = new ThinConnectedInstances();
	}
		
	public static ThinConnectedInstances getInstance()
	{
		return m_instance;
	}
	
	/**
	 * Returns true when the parameters were added; it doesn't mark the instance ok, so until
	 * setInstanceOk is called every request gets them.
	 */
	public boolean addResponseIfRequired(Parameters response , ThinInstance thinInstance , ThinPackage request) throws PssInternalException
	{
		if (!isRequired(request , thinInstance)) return false;
		addResponse(thinInstance , response);
		return true;
	}

	private void addResponse(ThinInstance thinInstance , Parameters response) throws PssInternalException
	{
		DbInstance dbInstance = thinInstance.getExistingInstance(true);
		
		response.setParameter("use-smartlink", isSmartlink(dbInstance));
		response.setParameter("slice-size"   , getSliceSize(dbInstance));
		
		ThinServerLogger.getLogger().fine("inform for " + dbInstance.getNiceDescription() + " is " + response);
	}
	
	private int getSliceSize(DbInstance dbInstance) throws PssInternalException
	{
		// The slice size comes from the environment of the first app tier and is looked up in the
		// shared cache by proxy id and environment id.
		DbEnvironment dbEnvironment = dbInstance.getAppTiers().getFirstAppTier().getEnvironment();
		return EnvironmentsSliceSizesCache.getInstance().getEnvironmentSliceSize(dbInstance.getProxy().getId(), dbEnvironment.getId());
	}
	
	private boolean isRequired(ThinPackage request , ThinInstance thinInstance) throws PssInternalException
	{
      if (request.getType().equals("install")) return true;
		if (request.getHeader().getParameterValueAsBooleanWithDefault("restart", false)) return true;
		if (! isOk(thinInstance)) return true;
		return false;
	}

	private boolean isSmartlink(DbInstance dbInstance) throws PssInternalException
	{
		// True as soon as any environment of the instance's app tiers has the SMT correlation
		// code; false when there is none.
		for (Iterator<DbEnvironment> iterator = dbInstance.getAppTiers().getApptiers().getEnvironments().iterator() ; iterator.hasNext();)
		{
			DbEnvironment dbEnvironment = iterator.next();
			if (Correlation.SMT.equals(dbEnvironment.getCorrelationCode())) return true;
		}
		
		return false;
	}

	public synchronized void inform(int proxyInstanceId) throws PssInternalException 
	{
		// The slice-size cache is cleared together with the mark so the next response computes the
		// slice size again instead of reusing a cached value.
		EnvironmentsSliceSizesCache.clearCache();
		m_instancesOk.remove(proxyInstanceId);
	}

	public synchronized void informAll() throws PssInternalException
	{
		EnvironmentsSliceSizesCache.clearCache();
		m_instancesOk.clear();
	}

	public synchronized void setInstanceOk(ThinInstance thinInstance) throws PssInternalException
	{
		int id = thinInstance.getExistingInstanceTranslatedId();
		m_instancesOk.add(id);
	}
		
	private synchronized boolean isOk(ThinInstance thinInstance) throws PssInternalException 
	{
		// Membership is checked by translated id, the same value setInstanceOk stores and inform
		// removes.
		if (m_instancesOk.contains(thinInstance.getExistingInstanceTranslatedId())) return true;
		return false;
	}
}
