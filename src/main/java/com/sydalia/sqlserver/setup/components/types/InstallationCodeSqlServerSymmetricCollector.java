package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSYC" of the SQL Server Symmetrix storage collector, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerSymmetricCollector extends InstallationCode
{
	public InstallationCodeSqlServerSymmetricCollector()
	{
		super("SQSYC");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
