package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "WWCOL" of the web client collector, a unique component that serves every web instance of its proxy.
 */
public class InstallationCodeWebClientCollector extends InstallationCode
{
	public InstallationCodeWebClientCollector()
	{
		super("WWCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
