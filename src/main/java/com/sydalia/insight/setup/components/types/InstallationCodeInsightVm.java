/*
 * Binds a fixed code, kept by the base InstallationCode, to Insight's VM technology, which the
 * overrides below report.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "ISVM" of Insight's virtual machine agent, always tied to an instance.
 */
public class InstallationCodeInsightVm extends InstallationCode
{
	public InstallationCodeInsightVm()
	{
		super("ISVM");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Returns the shared registered constant rather than a new object, so every call gives the
		// same technology.
		return RegisteredProductInsight.TECHNOLOGY_VM;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
