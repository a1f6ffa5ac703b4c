package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.insight.smartlink.correlation.CorrelationNone;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

/**
 * SmartLink of an application is its correlation code: transaction coloring when on, none when
 * off. PeopleSoft/Tuxedo correlation is set elsewhere and left alone by update().
 */
public class ApplicationSmartlink
{
	private DbEnvironment m_dbEnvironment;

	public ApplicationSmartlink(DbEnvironment dbEnvironment)
	{
		m_dbEnvironment = dbEnvironment;
	}

	/**
	 * Turns SmartLink on for an application without correlation once one of its tiers has a
	 * technology that supports it. It never turns SmartLink off.
	 */
	public void update() throws PssInternalException
	{
		String correlation = m_dbEnvironment.getCorrelationCode();
		if ((correlation != null) && !new CorrelationNone().equals(correlation))
			return;

		for (DbAppTier dbAppTier : m_dbEnvironment.getTiersSortedByOrder())
		{
			if (dbAppTier.getTechnologyCode().isSmartlinkForEnvironment())
			{
				setEnvironmentSmartlink(m_dbEnvironment, true, false);
				return;
			}
		}
	}

	/**
	 * Stores the correlation and drops the SmartLink cache, which reloads on next use. With
	 * syncToProxy the application's proxy is synchronized as well.
	 */
	public static void setEnvironmentSmartlink(DbEnvironment dbEnvironment, boolean enable, boolean syncToProxy) throws PssInternalException
	{
		String correlation = enable ? new CorrelationTransactionColoring().getCode() : new CorrelationNone().getCode();
		dbEnvironment.setCorrelationCode(correlation);
		dbEnvironment.update();
		SmartLinkCache.clearCache();
		if (syncToProxy)
			SyncProxy.syncToProxyStandard(dbEnvironment.getProxy().getId());
	}
}
