package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

/**
 * The database vendors of the performance warehouses installed over all the proxies. A proxy
 * without a warehouse counts as neither.
 */
public class FederationDbms
{
	private boolean m_oracleBased = false;
	private boolean m_sqlBased = false;

	public FederationDbms() throws PssInternalException
	{
		for (DbProxy dbProxy : DbProxies.loadAll(false))
		{
			ProxyConfiguration configuration = new ProxyConfiguration(dbProxy);
			if (configuration.isOracleEnvironment())
				m_oracleBased = true;
			if (configuration.isSqlServerEnvironment())
				m_sqlBased = true;
		}
	}

	public boolean isOracleBasedExist()
	{
		return m_oracleBased;
	}

	public boolean isSqlBasedExist()
	{
		return m_sqlBased;
	}

	/**
	 * True when both an Oracle and a SQL Server warehouse exist, so every technology has a place.
	 */
	public boolean isAllTypesInstalled()
	{
		return m_oracleBased && m_sqlBased;
	}
}
