/*
 * Defines the technology code "PS". It is auto-added, supports both Oracle and SQL Server, and has
 * no cluster or historical-data support. Its focal product depends on the proxy's environment.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodePeopleSoft extends TechnologyCode
{
	public TechnologyCodePeopleSoft()
	{
		super("PS");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
	{
		// The proxy configuration picks the focal product: an Oracle environment maps to the
		// Oracle product code, and any other environment maps to the SQL Server product code.
		if(new ProxyConfiguration(dbProxy).isOracleEnvironment())
			return RegisteredProductOracle.PRODUCT_CODE;

		else
			return RegisteredProductSqlServer.PRODUCT_CODE;
	}

	@Override
	public boolean isAutoAdded()
	{
		return true;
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
	public boolean isClusterSupport() throws PssInternalException
	{
		return false;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
