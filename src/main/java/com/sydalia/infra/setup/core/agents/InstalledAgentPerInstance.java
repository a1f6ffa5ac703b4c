package com.sydalia.infra.setup.core.agents;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentKeyCreator;

/**
 * An installed agent that belongs to a specific instance.
 */
public class InstalledAgentPerInstance extends InstalledAgent
{
    /**
     * May differ from the installation's server name, since the instance can live on another
     * server.
     */
    private String m_instanceServerName;

    private String m_instanceName;

    private TechnologyCode m_instanceTechnology;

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
     * @param instanceServerName
     *            The server name of the component's instance.
     * @param instanceName
     *            The component's instance name.
     * @param instanceTech
     *            The component's instance technology.
     * @throws PssInternalException
     */
    public InstalledAgentPerInstance(SetupProcess process,
        ProductCode productCode, InstallationCode installationCode,
        String serverName, String instanceServerName, String instanceName,
        TechnologyCode instanceTech) throws PssInternalException
    {
        super(process, productCode, installationCode, serverName);
        m_instanceName = instanceName;
        m_instanceServerName = instanceServerName;
        m_instanceTechnology = instanceTech;
    }

    /**
     * @return the actual agent to use.
     * @throws PssInternalException
     */
    @Override
    protected AgentBase getAgent() throws PssInternalException
    {
        DbServer server = DbServer.loadByProxyAndName(getProcess().getProxy(),
            m_instanceServerName, false, true);
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(server,
            m_instanceTechnology, m_instanceName, false, true);

        AgentKeyCreator keyCreator = new AgentKeyCreator(
            getDbInstallation().getId(), dbInstance.getId());
        return keyCreator.getAgent();
    }
}
