/*
 * Installer for an instance type that keeps no registry entries: add, edit, remove and load are
 * empty overrides, so only the inherited InstallerInstance behaviour takes effect.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceOs extends InstallerInstance
{
	public InstallerInstanceOs(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

    @Override
    public void registryAdd() throws PssInternalException
    {
    }

    @Override
    public void registryRemove() throws PssInternalException
    {
    }
    
    @Override
    public void registryEdit() throws PssInternalException
    {
    }
	
    public void registryLoad() throws PssInternalException
    {
    }
}
