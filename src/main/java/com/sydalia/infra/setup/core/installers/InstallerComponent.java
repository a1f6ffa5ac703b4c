/*
 * Base installer bound to one component installation: it checks the installation on construction,
 * takes its setup mode from that installation instead of from the process, and offers helpers that
 * build, configure and invoke a ScriptInstallation. One helper runs the script on the component's
 * own server; the other finds the focal installation of the same product and runs it on that
 * server, attached to a focal-shaped copy of the component. Deletion does nothing here, so the
 * uninstall delete step has no effect unless a subclass overrides it. Subclasses still supply
 * priority, time estimates and the install, edit and uninstall steps.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollectorDummy;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class InstallerComponent extends InstallerProcess
{

    /**
     * Set once in the constructor and never null afterwards; its mode replaces the one taken from
     * the process.
     */
    private ComponentInstallation m_installation;

    public InstallerComponent(SetupProcess process, ComponentInstallation installation) throws PssInternalException
    {
        super(process);

        m_installation = installation;
        if (m_installation == null)
        {
            // Checked before verifyPrepared so a null installation fails with this message instead
            // of a NullPointerException.
            throw new InfraException(null, "wrong usage of setup installer. component installation must not be null");
        }
        installation.verifyPrepared();
        // Runs after super(process) has already set the process mode, so this overrides it;
        // priority reversal and the choice of do* step both follow this mode.
        setMode(m_installation.getMode());
    }

    protected ComponentInstallation getComponentInstallation()
    {
        return m_installation;
    }

    @Override
    public String toString()
    {
        return super.toString() + " for component (" + m_installation + ")";
    }

    /**
     * Empty, so in uninstall mode without show-historical-data the delete step of a component
     * installer removes nothing unless overridden.
     */
    @Override
    protected void doDelete() throws PssInternalException
    {
        // noop
    }

    /**
     * Builds a script run against the component's own server, attaches the component installation
     * and invokes it before returning, so callers can read its results; the smart-cache flag only
     * takes effect when setOldStdoutFormat is true.
     */
    protected ScriptInstallation runScriptOnComponentServer(String scriptName, ScriptInput scriptInput, boolean setOldStdoutFormat,
            boolean setOldStdoutFormat_smartCache) throws PssInternalException
    {
        ScriptInstallation scriptInstallation = new ScriptInstallation(getSetupProcess(), scriptName, scriptInput,
                getComponentInstallation().getServer());
        if (setOldStdoutFormat)
        {
            scriptInstallation.setOldStdoutFormat(true, setOldStdoutFormat_smartCache);
        }
        scriptInstallation.setComponentInstallation(getComponentInstallation());
        scriptInstallation.invoke();
        return scriptInstallation;
    }

    protected ScriptInstallation runScriptOnComponentFocalServer(String scriptName, ScriptInput scriptInput, boolean setOldStdoutFormat,
            boolean setOldStdoutFormat_smartCache) throws PssInternalException
    {
        // Finds the focal installation of this component's product through the proxy of the
        // component's server; the script then runs on that focal installation's server, not the
        // component's.
        DbInstallation focalInstallation = DbInstallation.loadByProductAndType(getComponentInstallation().getServer().getProxy(),
                getComponentInstallation().getComponentInstallationType().getProductCode(), InstallationCode.FOCAL, false, true);
        ScriptInstallation scriptInstallation = new ScriptInstallation(getSetupProcess(), scriptName, scriptInput,
                focalInstallation.getServer());
        if (setOldStdoutFormat)
        {
            scriptInstallation.setOldStdoutFormat(true, setOldStdoutFormat_smartCache);
        }
        // Describes the focal installation by its own product and installation codes so the script
        // is attached to a focal component rather than the current one.
        ComponentInstallationTypeCollectorDummy focalType = new ComponentInstallationTypeCollectorDummy(focalInstallation
                .getProduct().getProductCode(), focalInstallation.getType().getInstallationCode());
        ComponentInstallation focalComponentInstallation;
        // Per-instance components keep their instance technology, server name and instance name,
        // so the focal script still targets the same instance.
        if (getComponentInstallation() instanceof ComponentInstallationPerInstance)
        {
            ComponentInstallationPerInstance currentComponentInstallationPerInstance = (ComponentInstallationPerInstance) getComponentInstallation();
            focalComponentInstallation = new ComponentInstallationPerInstance(focalType, focalInstallation.getServer(),
                    currentComponentInstallationPerInstance.getInstanceTechnology(),
                    currentComponentInstallationPerInstance.getInstanceServerName(),
                    currentComponentInstallationPerInstance.getInstanceName());
        }
        else
        {
            focalComponentInstallation = new ComponentInstallation(focalType, focalInstallation.getServer());
        }

        // Copied explicitly so the focal script runs in the same install, uninstall or edit mode
        // as the current component.
        focalComponentInstallation.setMode(getComponentInstallation().getMode());
        scriptInstallation.setComponentInstallation(focalComponentInstallation);
        scriptInstallation.invoke();
        return scriptInstallation;
    }
}
