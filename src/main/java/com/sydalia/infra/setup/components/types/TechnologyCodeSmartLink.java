/*
 * Defines the technology code "TC". It supports both Oracle and SQL Server, has no cluster or
 * historical-data support, and has no focal product code.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeSmartLink extends TechnologyCode
{
	public TechnologyCodeSmartLink()
	{
		super("TC");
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
	public boolean isAutoAdded() throws PssInternalException
	{
		// The other technology codes defined here are all auto-added; this one is not.
		return false;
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

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
	{
		return null;
	}
}
