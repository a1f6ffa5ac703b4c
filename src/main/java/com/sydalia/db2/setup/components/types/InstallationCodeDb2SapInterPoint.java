package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "UDSAP" of the DB2 SAP inter point, always reported as connected to an instance.
 */
public class InstallationCodeDb2SapInterPoint extends InstallationCode
{
	public InstallationCodeDb2SapInterPoint()
	{
		super("UDSAP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
