/*
 * Defines the technology code "SI". It is auto-added and supports Oracle only, with no cluster or
 * historical-data support. It has no focal product code.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeSapInterPoint extends TechnologyCode
{
	public TechnologyCodeSapInterPoint()
	{
		super("SI");
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		// Among the technology codes defined here, this is the only one that reports no SQL Server
		// support.
		return false;
	}

	@Override
	public boolean isAutoAdded()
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

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
	{
		//there is no actual Focal Instance product code.
		return null;
	}
}
