/*
 * Starts or stops an installed agent as one step of a setup process, and does nothing when agent
 * handling is switched off. The constructor sets m_enabled from a registry setting and then from a
 * parameter. Only when both pass does it build the agent, either per instance from the app-tier
 * process or per server. Install and edit start the agent. Uninstall stops it unless other
 * instances still share a per-server agent. Priority and time estimates are also read from the
 * agent, so every method checks m_enabled first: a disabled control never creates one.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.setup.core.agents.InstalledAgent;
import com.sydalia.infra.setup.core.agents.InstalledAgentPerInstance;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class AgentControl extends InstallerComponent
{

    public static final String HANDLE_AGENTS = "handle-agents";

    /**
     * Stays null when the constructor returns early; each method that reads it checks m_enabled
     * first.
     */
    private InstalledAgent m_agent;
    /**
     * Becomes "start of …" or "stop of …" in initDescription and is only used by toString; it
     * stays unset when the constructor returns early.
     */
    private String m_description;
    private boolean m_enabled;

    public AgentControl(SetupProcess process, ComponentInstallation installation) throws PssInternalException
    {
        this(process, installation, false);
    }

    public AgentControl(SetupProcess process, ComponentInstallation installation, boolean isPerInstance) throws PssInternalException
    {
        super(process, installation);

        // Two gates must both pass. The registry setting turns agent handling on for the whole
        // setup. The component's uninstall-run-scripts parameter, defaulting to true, can then
        // turn it off for this component alone.
        m_enabled = SetupRegistrySettings.getInstance().getSettingBoolean(HANDLE_AGENTS);
        if (!m_enabled)
        {
            return;
        }

        m_enabled = getParameters().getParameterValueAsBooleanWithDefault("uninstall-run-scripts", true);
        if (!m_enabled)
        {
            return;
        }

        if (isPerInstance)
        {
            // The per-instance branch needs the process to be a SetupProcessAppTier; otherwise the
            // cast throws ClassCastException.
            SetupProcessAppTier apptier = (SetupProcessAppTier) process;
            m_agent = new InstalledAgentPerInstance(
                    process,
                    installation.getComponentInstallationType().getProductCode(),
                    installation.getComponentInstallationType().getInstallationCode(),
                    installation.getServer().getName(),
                    apptier.getInstanceServerName(),
                    apptier.getInstanceName(),
                    apptier.getInstanceTechnology());
        }
        else
        {
            m_agent = new InstalledAgent(
                    process,
                    installation.getComponentInstallationType().getProductCode(),
                    installation.getComponentInstallationType().getInstallationCode(),
                    installation.getServer().getName());
        }
        initDescription(process, installation);
    }

    private void initDescription(SetupProcess process, ComponentInstallation installation) throws PssInternalException
    {
        // The mode comes from this component's installation. In uninstall mode the text becomes
        // "stop of " plus installation.toString(); any other mode gives "start of " plus the same
        // text.
        if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
        {
            m_description = "stop";
        }
        else
        {
            m_description = "start";
        }
        this.m_description += " of " + installation.toString();
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        if (m_enabled)
        {
            m_agent.start(true);
        }
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        if (!m_enabled)
        {
            return;
        }

        // A per-server agent that other instances still use must keep running, so the stop is
        // skipped here.
        if (isPerServerAndHasOtherInstances())
        {
            return;
        }

        m_agent.stop(true);
    }

    private boolean isPerServerAndHasOtherInstances() throws PssInternalException
    {
        if (m_agent instanceof InstalledAgentPerInstance)
        {
            return false; // don't have at the moment a way to calculate this
        }
        // Counts the instances recorded on the agent's database installation; a count of 0 or 1
        // means nothing else depends on this agent.
        if (m_agent.getDbInstallation().getInstallationInstances(false).size() <= 1)
        {
            return false; // we are uninstalling the only instance
        }
        return true; // there is another instance that uses this non-per-instance agent
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        if (m_enabled)
        {
            m_agent.start(true);
        }
    }

    @Override
    protected InstallerPriority getPriority()
    {
        // Checked first because a disabled control has no agent to inspect. Otherwise PW agents
        // get their own priority, then agents of focal installations, and every other agent shares
        // CONTROL_AGENTS_OTHER.
        if (!m_enabled)
        {
            return InstallerPriority.CONTROL_AGENTS_OTHER;
        }
        if (m_agent.getProductCode().equals(RegisteredProductPw.PRODUCT_CODE))
        {
            return InstallerPriority.CONTROL_AGENTS_PW;
        }
        if (m_agent.getInstallationCode().equals(InstallationCode.FOCAL))
        {
            return InstallerPriority.CONTROL_AGENTS_FOCALS;
        }
        return InstallerPriority.CONTROL_AGENTS_OTHER;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        if (!m_enabled)
        {
            return 0;
        }
        return m_agent.getTimeEstimationForStart();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        if (!m_enabled)
        {
            return 0;
        }
        return m_agent.getTimeEstimationForStart();
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        if (!m_enabled)
        {
            return 0;
        }
        // The agent is loaded before the stop estimate is read; the two start estimates above read
        // theirs without loading.
        m_agent.load();
        return m_agent.getTimeEstimationForStop();
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + m_description;
    }

    /**
     * Lets subclasses switch the control on or off after construction; it does not build the
     * agent.
     */
    protected void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

}
