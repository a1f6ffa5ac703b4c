/*
 * Defines installation code "ISOS", which maps to the Insight OS technology constant and always
 * reports being connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class InstallationCodeInsightOs extends InstallationCode
{
	public InstallationCodeInsightOs()
	{
		super("ISOS");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductInsight.TECHNOLOGY_OS;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
