package com.sydalia.infra.setup.core.agents;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.agents.AgentKeyCreator;

/**
 * This class models an installed agent. The whole task in this class is to
 * find and control the agent of the installation.
 */
public class InstalledAgent
{
    /**
     * Estimation for the time it takes to control the agent.
     */
    private static final int TIME_ESTIMATION = 5;

    /**
     * A setup process.
     */
    private SetupProcess m_process;

    /**
     * Product code.
     */
    private ProductCode m_productCode;

    /**
     * Installation code.
     */
    private InstallationCode m_installationCode;

    /**
     * Server name.
     */
    private String m_serverName;

    /**
     * When true, the virtual agent is used.
     */
    private boolean m_virtualAgent = false;

    /**
     * Virtual agent.
     */
    private AgentVirtual m_agentVirtual = null;

    /**
     * Agent class, loaded once on first use.
     */
    private AgentBase m_agent = null;

    /**
     * Ctor.
     * 
     * @param process
     *            A setup process.
     * @param productCode
     *            The component's product.
     * @param installationCode
     *            The component's installation.
     * @param serverName
     *            The component's server name.
     * @throws PssInternalException
     */
    public InstalledAgent(SetupProcess process, ProductCode productCode,
        InstallationCode installationCode, String serverName)
        throws PssInternalException
    {
        m_process = process;
        m_productCode = productCode;
        m_installationCode = installationCode;
        m_serverName = serverName;
    }

    /**
     * @return The time it takes to stop the agent.
     */
    public int getTimeEstimationForStop()
    {
        return TIME_ESTIMATION;
    }

    /**
     * @return The time it takes to start the agent.
     */
    public int getTimeEstimationForStart()
    {
        return TIME_ESTIMATION;
    }

    /**
     * Stops this agent.
     * 
     * @param waitForCompletion
     *            When true, waits for the agent to stop.
     * @throws PssInternalException
     */
    public void stop(boolean waitForCompletion) throws PssInternalException
    {
        control(waitForCompletion, "stop"); //$NON-NLS-1$
    }

    /**
     * Starts this agent.
     * 
     * @param waitForCompletion
     *            When true, waits for the agent to be up.
     * @throws PssInternalException
     */
    public void start(boolean waitForCompletion) throws PssInternalException
    {
        control(waitForCompletion, "start"); //$NON-NLS-1$
    }

    /**
     * Restarts this agent.
     * 
     * @param waitForCompletion
     *            When true, waits for the agent to stop and to be up.
     * @throws PssInternalException
     */
    public void restart(boolean waitForCompletion) throws PssInternalException
    {
        stop(waitForCompletion);
        start(waitForCompletion);
    }

    /**
     * @return Database Access to the installation.
     * @throws PssInternalException
     */
    public DbInstallation getDbInstallation() throws PssInternalException
    {
        DbServer server = DbServer.loadByProxyAndName(m_process.getProxy(),
            m_serverName, false, true);
        DbInstallation installation = DbInstallation.loadByServerProductAndType(
            server, m_productCode, m_installationCode, false, true);
        return installation;
    }

    /**
     * @return the actual agent to use.
     * @throws PssInternalException
     */
    protected AgentBase getAgent() throws PssInternalException
    {
        if (!m_virtualAgent)
        {
            AgentKeyCreator keyCreator = new AgentKeyCreator(
                getDbInstallation().getId());
            return keyCreator.getAgent();
        }
        else
        {
            return m_agentVirtual;
        }
    }

    /**
     * Loads the agent, if not loaded yet.
     * 
     * @throws PssInternalException
     */
    public void load() throws PssInternalException
    {
        if (m_agent == null)
        {
            m_agent = getAgent();
        }
    }

    /**
     * Controls this agent.
     * 
     * @param waitForCompletion
     *            When true, waits for the control to complete.
     * @param operation
     *            Operation to perform, start or stop.
     * @throws PssInternalException
     */
    private void control(boolean waitForCompletion, String operation)
        throws PssInternalException
    {
        // Resolves the agent lazily, the same way as load().
        if (m_agent == null)
        {
            m_agent = getAgent();
        }
        Agent agent = new Agent(m_agent);
        agent.setIgnoreControlErrors(true);
        agent.setForceCheckOfNonBlockingActionItems(true);
        if (operation.equals("start") == true) //$NON-NLS-1$
        {
            if (waitForCompletion == true)
            {
                // The wait timeout is 30 seconds, given in milliseconds: 1000 × 30 = 30000.
                long timeout = 1000L * 30L;
                agent.startAndWaitForStatusGuiWrapper(m_process.getGuiApi(),
                    timeout);
            }
            else
            {
                agent.start();
            }
        }
        else
        {
            if (waitForCompletion == true)
            {
                long timeout = 1000L * 30L;
                agent.stopAndWaitForStatusGuiWrapper(m_process.getGuiApi(),
                    timeout);
            }
            else
            {
                agent.stop();
            }
        }
        // Progress is reported after the operation, whether or not it waited.
        m_process.progressReportCompleted(TIME_ESTIMATION, "control agent"); //$NON-NLS-1$
    }

    /**
     * @return Product code of installed agent.
     */
    public ProductCode getProductCode()
    {
        return m_productCode;
    }

    /**
     * @return Installation code of installed agent.
     */
    public InstallationCode getInstallationCode()
    {
        return m_installationCode;
    }

    protected SetupProcess getProcess()
    {
        return m_process;
    }
}
