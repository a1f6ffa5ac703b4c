package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQCOL" of the SQL Server collector, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerCollector extends InstallationCode
{
	public InstallationCodeSqlServerCollector()
	{
		super("SQCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
