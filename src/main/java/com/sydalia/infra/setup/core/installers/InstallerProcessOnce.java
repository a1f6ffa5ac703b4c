package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer that runs once per setup process, however many components ask for it. Two
 * installers of the same class for the same process are equal, so Installers.addInstaller keeps
 * the first.
 */
public abstract class InstallerProcessOnce extends InstallerProcess
{
    public InstallerProcessOnce(SetupProcess process) throws PssInternalException
    {
        super(process);
    }

    /**
     * Work done once per process has no records of its own to delete when an uninstall drops the
     * history; an installer that has some overrides this.
     */
    @Override
    protected void doDelete() throws PssInternalException
    {
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        return ((InstallerProcessOnce) other).getSetupProcess() == getSetupProcess();
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
}
