/*
 * Defines SQL Server technology code "SQ" and its fixed capability answers. Its focal product is
 * always the registered SQL Server product code, and of the two Pw flags only the SQL Server one
 * is supported. Auto-adding, cluster support and historical data display are all reported as
 * unsupported.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeSqlServer extends TechnologyCode
{

	public TechnologyCodeSqlServer()
	{
		// Uses the same "SQ" string as ProductCodeSqlServer, but as a technology code.
		super("SQ");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		// The proxy argument is ignored; every proxy gets the same product code.
		return RegisteredProductSqlServer.PRODUCT_CODE;
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return false;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException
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
		return false;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
