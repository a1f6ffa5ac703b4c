/*
 * Identifies the SAP technology by the code SP and reports fixed capabilities. Oracle and SQL
 * Server support are on, while automatic adding, cluster support and historical data display are
 * off.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeSap extends TechnologyCode
{
	public TechnologyCodeSap()
	{
		super("SP");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy proxy)
	{
		// The proxy is ignored; the SAP product code is always returned as the focal product.
		return RegisteredProductSap.PRODUCT_CODE;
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
