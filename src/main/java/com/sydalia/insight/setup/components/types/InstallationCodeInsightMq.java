/*
 * Defines installation code "ISMQ", which maps to the Insight MQ technology constant and always
 * reports being connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class InstallationCodeInsightMq extends InstallationCode
{

	public InstallationCodeInsightMq()
	{
		super("ISMQ");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductInsight.TECHNOLOGY_MQ;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
