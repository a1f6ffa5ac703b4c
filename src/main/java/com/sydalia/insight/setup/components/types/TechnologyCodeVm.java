/*
 * Defines technology code "VM", whose focal product is Insight whatever proxy is given. It answers
 * true to the PwOracle, PwSqlServer and historical-data checks and has no cluster support.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class TechnologyCodeVm extends TechnologyCode
{
	public TechnologyCodeVm()
	{
		super("VM");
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
	public ProductCode getFocalProductCode(DbProxy aProxy)
	{
		return RegisteredProductInsight.PRODUCT_CODE;
	}

	@Override
	public boolean isAutoAdded()
	{
		return true;
	}

	@Override
	public boolean isShowHistoricalDataSupported()
	{
		return true;
	}

	@Override
	public boolean isClusterSupport() throws PssInternalException
	{
		return false;
	}
}
