/*
 * Defines installation code "SQHP", which reports that it is always connected to an instance.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeSqlServerHp extends InstallationCode
{

	public InstallationCodeSqlServerHp()
	{
		super("SQHP");
	}


	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}


}
