package com.sydalia.storage.setup.components.installers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.types.StorageType;

/**
 * Instance installer of the storage mapping: the mapping instance is recorded with vendor EMC.
 * The registry hooks are empty because the mapping type writes and removes its per-server tree.
 */
public class InstallerInstanceStorageMapping extends InstallerInstance
{
	public InstallerInstanceStorageMapping(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getInstanceVendor() throws PssInternalException
	{
		return StorageType.EMC.getCode();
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
