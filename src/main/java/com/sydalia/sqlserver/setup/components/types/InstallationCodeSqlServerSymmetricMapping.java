package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSYM" of the SQL Server Symmetrix storage mapping, always reported as connected to an instance.
 */
public class InstallationCodeSqlServerSymmetricMapping extends InstallationCode
{
	public InstallationCodeSqlServerSymmetricMapping()
	{
		super("SQSYM");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
