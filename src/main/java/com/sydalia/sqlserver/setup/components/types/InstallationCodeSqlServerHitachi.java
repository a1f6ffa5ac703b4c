/*
 * Defines installation code "SQHDS", which reports that it is always connected to an instance.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeSqlServerHitachi extends InstallationCode
{

	public InstallationCodeSqlServerHitachi()
	{
		super("SQHDS");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
