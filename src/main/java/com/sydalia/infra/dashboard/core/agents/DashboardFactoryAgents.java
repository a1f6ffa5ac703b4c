/*
 * Builds one dashboard entry per agent the user may see, optionally limited to one proxy. Context
 * shared by all entries is computed once here: the blocking action items, the infrastructure
 * agents and the criticality map.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

public class DashboardFactoryAgents implements DashboardFactoryBase {

    public LinkedList<DashboardItemBase> produce(UiLanguage language, UserPermissionsManager user, boolean reportOnStoppedAgent, 
            boolean reportNoLoad, Agents allAgents, ActionItems allPending, InstanceCriticality instanceCriticality, DbProxy dbProxy) throws PssInternalException {
        ActionItems allPendingBlockingItems = allPending.filterByBlocking(true);
        // Criticality is derived from all agents, not only the visible ones, so a hidden agent can
        // still raise the level of a visible infrastructure agent it depends on.
        AgentCriticality agentCriticallity = new AgentCriticality(allAgents, instanceCriticality);
        
        LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
        
        // This set is also not filtered by user, so each entry can look up the infrastructure
        // agent on its server even when the user cannot see it.
        Agents allInfraAgents = allAgents.filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE);
        Agents validAgents = allAgents.filterByUser(user);
        if (dbProxy!=null) {
            validAgents = validAgents.filterByProxy(dbProxy.getId());
        }
        for (AgentWithStatus agent : validAgents.getList()) {
            result.add(new DashboardItemAgent(language, agent, reportOnStoppedAgent, allInfraAgents, allPendingBlockingItems, agentCriticallity, user));
        }
        
        return result;
    }

}
