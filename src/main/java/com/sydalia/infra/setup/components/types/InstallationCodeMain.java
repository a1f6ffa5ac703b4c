/*
 * Defines the MN installation code, which reports that it is not always connected to an instance.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code MN: the main server.
 */
public class InstallationCodeMain extends InstallationCode
{
	public InstallationCodeMain()
	{
		super("MN");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
