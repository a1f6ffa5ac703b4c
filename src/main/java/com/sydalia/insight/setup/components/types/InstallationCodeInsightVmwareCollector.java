/*
 * Binds a fixed code, kept by the base InstallationCode, to Insight's vCenter technology, which
 * the overrides below report.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "ISVC" of Insight's vCenter Server agent, always tied to an instance.
 */
public class InstallationCodeInsightVmwareCollector extends InstallationCode
{
	public InstallationCodeInsightVmwareCollector()
	{
		super("ISVC");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Returns the shared registered constant rather than a new object, so every call gives the
		// same technology instance.
		return RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
