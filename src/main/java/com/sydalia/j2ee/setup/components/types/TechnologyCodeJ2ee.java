/*
 * Describes the J2EE technology, code JE. Its focal product is always the registered J2EE product
 * code, whatever the proxy. It reports support for both pw database kinds, historical data and
 * clusters, and it is never added automatically.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeJ2ee extends TechnologyCode
{
	public TechnologyCodeJ2ee()
	{
		super("JE");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		// The dbProxy argument is ignored.
		return RegisteredProductJ2ee.PRODUCT_CODE;
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}

	@Override
	public boolean isShowHistoricalDataSupported()
	{
		return true;
	}

	@Override
	public boolean isAutoAdded() throws PssInternalException
	{
		return false;
	}

	@Override
	public boolean isClusterSupport() throws PssInternalException
	{
		return true;
	}
}
