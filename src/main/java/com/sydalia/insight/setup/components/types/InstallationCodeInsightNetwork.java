package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "ISTCP" of Insight's network (TCP) monitoring of an other application tier, always tied to an instance.
 */
public class InstallationCodeInsightNetwork extends InstallationCode
{
	public InstallationCodeInsightNetwork()
	{
		super("ISTCP");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductInsight.TECHNOLOGY_OTHER;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
