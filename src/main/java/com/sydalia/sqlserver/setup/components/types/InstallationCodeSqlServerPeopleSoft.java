package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQPS" of the SQL Server PeopleSoft extension, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerPeopleSoft extends InstallationCode
{
	public InstallationCodeSqlServerPeopleSoft()
	{
		super("SQPS");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
