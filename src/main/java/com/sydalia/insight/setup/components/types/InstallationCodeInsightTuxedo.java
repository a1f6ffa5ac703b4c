/*
 * Defines installation code "ISTUX", which maps to the Insight Tuxedo technology constant and
 * always reports being connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class InstallationCodeInsightTuxedo extends InstallationCode
{
	public InstallationCodeInsightTuxedo()
	{
		super("ISTUX");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductInsight.TECHNOLOGY_TUXEDO;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
