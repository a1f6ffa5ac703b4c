package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

/**
 * Each subclass of a Dashboard Factory establishes a subset of all the dashboard information 
 * along with components whose status is above OK
 */
public interface DashboardFactoryBase {
    /**
     * Returned items are not yet loaded; Dashboard calls load() on each. The proxy may be null,
     * and the shared agents, action items and criticality map are loaded once per dashboard.
     */
    public LinkedList<DashboardItemBase> produce (UiLanguage language,UserPermissionsManager user,boolean reportOnStoppedAgent,boolean reportNoLoad,Agents agents,ActionItems actionItems,InstanceCriticality instanceInfo,DbProxy proxy) throws PssInternalException;
}
