/*
 * Supplies the technology code "OA" with fixed capability answers. Oracle password support is
 * true, while SQL Server password support, auto-add, cluster support and historical data display
 * are all false. Its focal product code is the shared Oracle product code, whatever proxy is
 * passed.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeOa extends TechnologyCode
{
	public TechnologyCodeOa()
	{
		super("OA");
	}
	
	@Override
	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		// The proxy argument is ignored, so every proxy gets the same product code.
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
		return false;
	}
	
	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}
}
