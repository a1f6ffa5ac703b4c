package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Technology code "UD". Its performance warehouse schema goes to an Oracle PW only; instances
 * join clusters ("db2-cluster-type"), so cluster support follows the instances already known.
 */
public class TechnologyCodeDb2 extends TechnologyCode
{
	public TechnologyCodeDb2()
	{
		super("UD");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		return RegisteredProductDb2.PRODUCT_CODE;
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
		DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(this, true);
		return dbInstances.size() > 0;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
