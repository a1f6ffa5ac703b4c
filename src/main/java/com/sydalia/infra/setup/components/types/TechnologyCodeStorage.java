/*
 * Defines the technology code "ST". It is auto-added and supports both Oracle and SQL Server. It
 * has no cluster or historical-data support.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeStorage extends TechnologyCode
{
	public TechnologyCodeStorage()
	{
		super("ST");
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

	/**
	 * Callers always receive null as the focal product code, whatever proxy is passed.
	 */
	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
	{
		//this is not focal product code !
		return null;
	}
}
