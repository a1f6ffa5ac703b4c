/*
 * Defines installation code "ISOA", which returns the OA technology from RegisteredProductOracle
 * rather than an Insight constant and always reports being connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallationCodeInsightOa extends InstallationCode
{

	public InstallationCodeInsightOa()
	{
		super("ISOA");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductOracle.TECHNOLOGY_OA;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
