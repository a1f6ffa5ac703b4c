package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQWIN" of the SQL Server Windows storage, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerWindows extends InstallationCode
{
	public InstallationCodeSqlServerWindows()
	{
		super("SQWIN");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
