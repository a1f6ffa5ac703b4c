package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSAP" of the SQL Server SAP inter point, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerSap extends InstallationCode
{
	public InstallationCodeSqlServerSap()
	{
		super("SQSAP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
