/*
 * Answers setup questions about this installation by querying through one DbProxy: whether an
 * installation of type RegisteredProductPw.TYPE_FOCAL exists, whether it runs on Oracle or SQL
 * Server, and whether any instance of a given technology exists.
 */
package com.sydalia.shared.util.configuration;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Help methods for proxy configuration
 */
public class ProxyConfiguration
{
	private DbProxy m_dbProxy;
	
	public ProxyConfiguration(DbProxy dbProxy)
	{
		m_dbProxy = dbProxy;
	}
	
	public boolean isPwInstalled() throws PssInternalException
	{
		// A null installation record means the component is not installed.
		if (DbInstallation.loadByComponentInstallationType(m_dbProxy, RegisteredProductPw.TYPE_FOCAL, false, false) == null)
		{
			return false;
		}
		return true;
	}
	
	public boolean isOracleEnvironment() throws PssInternalException
	{
		// The DBMS is checked only when that installation exists, so without it both the Oracle
		// and SQL Server checks answer false.
		if (!isPwInstalled())
		{
			return false;
		}
		return DbmsParameters.isOracleEnvironment(m_dbProxy);
	}
	
	public boolean isSqlServerEnvironment() throws PssInternalException
	{
		if (!isPwInstalled())
		{
			return false;
		}
		return DbmsParameters.isSqlServerEnvironment(m_dbProxy);		
	}
	
	public boolean isInstanceExistsByTechnology(TechnologyCode technologyCode, boolean includeUnmonitored) throws PssInternalException
	{
		// includeUnmonitored is passed through to the load; any loaded instance makes the answer
		// true.
		DbInstances technologyInstances = DbInstances.loadByTechnology(m_dbProxy, technologyCode, includeUnmonitored);
		if (technologyInstances.isEmpty())
		{
			return false;
		}
		return true;
	}
}
