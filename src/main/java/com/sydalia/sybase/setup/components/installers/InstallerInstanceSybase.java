package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Instance installer of the Sybase tier: the instance rows come from InstallerInstance. The
 * registry hooks are empty because the collector type writes and removes the instance's registry
 * tree per instance.
 */
public class InstallerInstanceSybase extends InstallerInstance
{
	public InstallerInstanceSybase(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void registryAdd() throws PssInternalException
	{
	}

	@Override
	protected void registryEdit() throws PssInternalException
	{
	}

	@Override
	protected void registryRemove() throws PssInternalException
	{
	}
}
