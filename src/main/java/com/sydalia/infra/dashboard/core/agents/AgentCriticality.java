/*
 * Works out a dashboard criticality for each agent in the given list, where a lower Criticality
 * value counts as more critical. Each agent first takes the most critical level among its
 * instances. That level is then pushed onto the server-level agents on the same server and onto
 * the focal agents on the same proxy, which are found through a lookup map built beforehand. A
 * stored level is only ever lowered, so the result does not depend on scan order. All the work
 * happens in the constructor; getCriticality only reads the map.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgentCriticality {
    /**
     * Maps each agent key from getKey(false) to the lowest-valued Criticality seen for it so far.
     */
    private Map<String, Criticality> m_db;
    
    public AgentCriticality(Agents allAgents, InstanceCriticality instanceCriticality) throws PssInternalException {
        m_db = new HashMap<String, Criticality>();
        // The lookup map must exist before scanning, because the scan resolves dependency targets
        // through it.
        Map<String, AgentBase> quickfind = buildQuickFind(allAgents);
        scanAgents(allAgents, quickfind, instanceCriticality);
    }

    private void scanAgents(Agents allAgents, Map<String, AgentBase> quickfind, InstanceCriticality instanceCriticality) throws PssInternalException {
        // scan each agent
        for (Iterator<AgentWithStatus> agentItr = allAgents.getList().iterator();agentItr.hasNext();) {
            AgentBase agent = agentItr.next();

            Criticality agentCriticality = getAgentCriticallity(agent, instanceCriticality);

            // update this agent as per the importance of its related instances
            updateCriticality(agent, agentCriticality);
            
            // now, update dependencies
            updateDependancy(getAgentIdServer(agent.getServerId(), RegisteredProductInfrastructure.INSTALLATION_BA), agentCriticality, quickfind);
            updateDependancy(getAgentIdServer(agent.getServerId(), RegisteredProductInsight.INSTALLATION_OS), agentCriticality, quickfind);
            updateDependancy(getAgentIdServer(agent.getServerId(), RegisteredProductInsight.INSTALLATION_NETWORK), agentCriticality, quickfind);
            updateDependancy(getAgentIdServer(agent.getServerId(), RegisteredProductAlertsPoint.INSTALLATION_POINT), agentCriticality, quickfind);
            // Focal targets are matched by proxy id: both the infrastructure focal agent and the
            // focal agent of this agent's own product. An agent can match itself here or in the
            // server keys above, which changes nothing since the same level is applied.
            updateDependancy(getAgentIdFocal(agent.getProxyId(), RegisteredProductInfrastructure.PRODUCT_CODE), agentCriticality, quickfind);
            updateDependancy(getAgentIdFocal(agent.getProxyId(), agent.getProductCode()), agentCriticality, quickfind);
        }
    }

    private Criticality getAgentCriticallity(AgentBase agent, InstanceCriticality instanceCriticality) throws PssInternalException {
        if (agent instanceof AgentPerInstance) {
            AgentPerInstance pi = (AgentPerInstance) agent;
            // A per-instance agent takes its own instance's level directly, without the MEDIUM
            // fallback.
            return instanceCriticality.getCriticality(pi.getInstanceId());
        }
        
        // Other agents take the lowest value among their related instances. For instances with
        // values 2 and 1, highest becomes 2 and then 1, giving 1. With no related instances it
        // stays null and MEDIUM is returned.
        Criticality highest = null;
        for (Integer i : agent.getRelatedInstances()) {
            Criticality c = instanceCriticality.getCriticality(i);    
            if ( (highest==null) || (highest.getValue() >= c.getValue()) ) {
                highest = c;
            }
        }
        if (highest!=null) return highest;
        
        return Criticality.MEDIUM;
    }

    /**
     * Builds the key for a server-level agent; for example, server 12 gives "12_" followed by the
     * installation code's string form.
     */
    private String getAgentIdServer(int serverId, InstallationCode installation) {
        return serverId + "_" + installation;
    }

    private String getAgentIdFocal(int nodeId, ProductCode product) {
        return nodeId + "_" + product;
    }
    
    private Map<String, AgentBase> buildQuickFind(Agents allAgents) throws PssInternalException {
        Map<String, AgentBase> result = new HashMap<String, AgentBase>();
        
        for (Iterator<AgentWithStatus> agentItr = allAgents.getList().iterator();agentItr.hasNext();) {
            AgentBase agent = agentItr.next();
            // Focal agents are keyed by proxy id and product. A later agent with the same key
            // replaces an earlier one.
            if (agent.getInstallationCode().equals(InstallationCode.FOCAL.getCode())) {
                String key = getAgentIdFocal(agent.getProxyId(), agent.getProductCode());
                result.put(key, agent);
                continue;
            }
            
            // BA and other agent
            InstallationCode code = agent.getInstallationCode();
            // Only the four server-level installations get a server key. Any other non-focal agent
            // is left out of the map, so it never receives a dependency update.
            if (!code.equals(RegisteredProductInfrastructure.INSTALLATION_BA) && 
                !code.equals(RegisteredProductInsight.INSTALLATION_OS) &&
                !code.equals(RegisteredProductInsight.INSTALLATION_NETWORK) &&
                !code.equals(RegisteredProductAlertsPoint.INSTALLATION_POINT)) continue;
            
            String key = getAgentIdServer(agent.getServerId(), agent.getInstallationCode());
            result.put(key, agent);
        }
        
        return result;
    }

    private void updateCriticality(AgentBase agent, Criticality criticality) throws PssInternalException {
        String key = agent.getKey(false);
        Criticality current = m_db.get(key);
        
        // An equal or lower stored value is kept. For example, a stored 3 with an incoming 1 is
        // replaced, while a stored 1 with an incoming 3 is not.
        if ( (current!=null) && (current.getValue()<=criticality.getValue()) ) return;
        m_db.put(key, criticality);
    }
    
    private void updateDependancy(String agentId, Criticality agentCriticality, Map<String, AgentBase> quickfind) throws PssInternalException {
        AgentBase dependent = quickfind.get(agentId);
        // Targets with no matching agent on that server or proxy are skipped.
        if (dependent!=null) updateCriticality(dependent, agentCriticality);  
    }

    public Criticality getCriticality(AgentBase agent) throws PssInternalException {
        // Returns null for an agent that was not in the list given to the constructor.
        return m_db.get(agent.getKey(false));
    }
}
