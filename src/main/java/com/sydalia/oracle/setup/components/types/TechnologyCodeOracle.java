/*
 * Supplies the technology code "OR" with the same fixed answers as the OA code, except for cluster
 * support. Cluster support is reported when at least one instance of this technology is found
 * across all proxies.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeOracle extends TechnologyCode
{
	public TechnologyCodeOracle()
	{
		super("OR");
	}
	
	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		// The proxy argument is not used, so the same shared product code is returned for any
		// proxy.
		return RegisteredProductOracle.PRODUCT_CODE;
	}
	
		
	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}
	
	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return false;
	}
	
	@Override
	public boolean isAutoAdded() throws PssInternalException
	{
		return false;
	}
	
	@Override
	public boolean isClusterSupport() throws PssInternalException
	{
		// Runs a load on every call with no caching; for example, one matching instance gives size
		// 1 and true, while none gives size 0 and false.
		DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(this, true);
		if (dbInstances.size() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
