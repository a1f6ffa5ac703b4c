package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSBL" of the SQL Server Siebel collector, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerSiebel extends InstallationCode
{
	public InstallationCodeSqlServerSiebel()
	{
		super("SQSBL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
