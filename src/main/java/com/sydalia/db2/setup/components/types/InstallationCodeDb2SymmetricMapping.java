package com.sydalia.db2.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "UDSYM" of the DB2 Symmetrix storage mapping, always reported as connected to an instance.
 */
public class InstallationCodeDb2SymmetricMapping extends InstallationCode
{
	public InstallationCodeDb2SymmetricMapping()
	{
		super("UDSYM");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
