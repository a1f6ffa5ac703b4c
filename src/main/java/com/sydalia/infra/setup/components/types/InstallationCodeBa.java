package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code INBA: the listener installed on every server.
 */
public class InstallationCodeBa extends InstallationCode
{
	public InstallationCodeBa()
	{
		super("INBA");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
