/*
 * Supplies the installation-code type for the local J2EE collector, pairing its fixed code string
 * with the J2EE technology.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "JECOL" of the J2EE collector, always tied to its instance.
 */
public class InstallationCodeJ2eeCollector extends InstallationCode
{
	public InstallationCodeJ2eeCollector()
	{
		super("JECOL");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		// The remote collector code returns false here; this local collector code returns true.
		return true;
	}
}
