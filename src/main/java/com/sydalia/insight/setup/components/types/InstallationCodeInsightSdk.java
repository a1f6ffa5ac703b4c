/*
 * Builds one installation code per SDK by prefixing the SDK code with "IS_". Its technology is
 * looked up on each call from the RegisteredProducts registry, and it always reports being
 * connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class InstallationCodeInsightSdk extends InstallationCode
{
	/**
	 * This is stored without the prefix. For example, "AB" yields installation code "IS_AB", but
	 * the technology is looked up as "AB".
	 */
	private String m_sdkCode;

	public InstallationCodeInsightSdk(String aSdkCode)
	{
		super("IS_"+ aSdkCode);
		m_sdkCode = aSdkCode;
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProducts.getInstance().produceTechnology(m_sdkCode);
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
