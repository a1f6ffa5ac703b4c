/*
 * Defines technology code "OT", whose focal product is Insight whatever proxy is given. It is the
 * only technology here that limits its valid applications, to CTX alone. It answers true to the
 * PwOracle, PwSqlServer and historical-data checks, and it is neither auto-added nor
 * cluster-supported.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class TechnologyCodeOther extends TechnologyCode
{
	public TechnologyCodeOther()
	{
		super("OT");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy aProxy)
	{
		return RegisteredProductInsight.PRODUCT_CODE;
	}

	@Override
	public LinkedList<ApplicationCode> getValidApplications()
	{
		// A new list is built on each call, so changes a caller makes to it do not affect later
		// calls.
		LinkedList<ApplicationCode> lApplicationCodes = new LinkedList<>();
		lApplicationCodes.add(ApplicationCode.CTX);
		return lApplicationCodes;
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
		return false;
	}
}
