package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code BA: the listener installed on every server.
 */
public class InstallationCodeBa extends InstallationCode
{
	public InstallationCodeBa()
	{
		super("BA");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
