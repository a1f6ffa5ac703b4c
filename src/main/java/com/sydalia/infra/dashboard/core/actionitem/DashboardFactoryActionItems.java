/*
 * Builds the dashboard entries for pending action items. The full pending set is narrowed to what
 * the user may see, then to one database proxy when one is given, then to non-blocking items. Each
 * remaining item becomes one DashboardItemActionItem. Blocking items are excluded here;
 * DashboardFactoryAgents attaches them to agent entries instead.
 */
package com.sydalia.infra.dashboard.core.actionitem;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

public class DashboardFactoryActionItems implements DashboardFactoryBase {
    public LinkedList<DashboardItemBase> produce (UiLanguage language,  UserPermissionsManager user, 
            boolean reportOnStoppedAgent, boolean reportNoLoad, Agents allAgents, 
            ActionItems allPending, InstanceCriticality instanceCriticality, DbProxy dbProxy) throws PssInternalException {
        ActionItems items = allPending.filterByUser(user);
        // A null proxy means no proxy restriction, so every item the user may see stays in the
        // set.
        if (dbProxy!=null) {
            items = items.filterByProxy(dbProxy);
        }
        items = items.filterByBlocking(false);
        
        LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
        
        for (ActionItem item : items.getItems()) {
            result.add(new DashboardItemActionItem(language, item, user));
        }
        
        return result;
    }
}
