package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.dashboard.core.actionitem.DashboardFactoryActionItems;
import com.sydalia.infra.dashboard.core.agents.DashboardFactoryAgents;
import com.sydalia.infra.dashboard.core.licenses.DashboardFactoryLicenses;
import com.sydalia.infra.dashboard.core.limits.DashboardFactoryLicenseLimits;
import com.sydalia.infra.dashboard.core.processes.DashboardFactoryProcess;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

/**
 * The main dashboard
 */
public final class Dashboard {

    /**
     * One entry per category name. A category is created by the first item that names it, so the
     * order of the factories decides which item creates it.
     */
    private Map<String,DashboardCategory> m_categories = new HashMap<String,DashboardCategory>();
 
    /** CTOR */
    public Dashboard (UiLanguage language,
                      UserPermissionsManager user,
                      boolean reportOnStoppedAgent,
                      boolean reportOnNoLoad,
                      DbProxy proxy) throws PssInternalException {

        // Get all our relevant data beforehand and avoid reloading again and again 
        // in each module:

        // All agents database
        Agents agents = new Agents();
        // Agents, action items and instance criticality are loaded once here and shared by all
        // five factories.
        agents.loadAll();

        // All action items
        ActionItems actionItems = ActionItems.getPendingItems();

        // Instance information; in this map, we keep the instance criticality
        InstanceCriticality instanceInfo = new InstanceCriticality();

        // Now activate the different sources to assemble the 'dashboard'
        //
        // First time around; categories are made up from the source-IDs, from then on, we
        // add items to a pre-existing category
        handle (new DashboardFactoryProcess(),     language,user,reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
        // The factory order matters: a category takes its detail type from the first item added,
        // so a later factory only appends to a category an earlier one created.
        handle (new DashboardFactoryAgents(),      language,user,reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
        handle (new DashboardFactoryActionItems(), language,user,reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
        handle (new DashboardFactoryLicenses(),    language,user,reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
        handle (new DashboardFactoryLicenseLimits(), language,user,reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
    }

    /** Handle one factory */
    private void handle (DashboardFactoryBase factory,
                         UiLanguage language,
                         UserPermissionsManager user,
                         boolean reportOnStoppedAgent,
                         boolean reportOnNoLoad,
                         Agents agents,
                         ActionItems actionItems,
                         InstanceCriticality instanceInfo,
                         DbProxy proxy) throws PssInternalException {
        // The factory returns items before load(). Category and status stay null until load()
        // runs, so it must run before addToDatabase.
        LinkedList<DashboardItemBase> items = factory.produce (language, user, reportOnStoppedAgent, reportOnNoLoad, agents, actionItems, instanceInfo, proxy);
        for (DashboardItemBase item : items) {
            item.load();
            addToDatabase (item);
        }
    }

    /**
     * Add this dashboard item to the database:
     * The item refers to a Category; there's one category per source type.
     * A category contains one or more source-items.
     * Our method fetches the category and adds the item to it.
     */
    private void addToDatabase (DashboardItemBase item) throws PssInternalException {
        String category = item.getCategory();
        DashboardCategory existingCategory = m_categories.get (category);
        if (existingCategory == null) {
            // The new category copies only name and detail type from this item. It does not count
            // the item; the add below does, for first and later items alike.
            existingCategory = new DashboardCategory(item);
            m_categories.put (category,existingCategory);
        }
        existingCategory.add(item);
    }
    /**
     * List all categories in this dashboard
     */
    public void listCategories (Element request,PrintStream out) throws PssInternalException {
        // These two parameters are passed as the numeric list of the list request.
        LinkedList<String> numeric = new LinkedList<String>();
        numeric.add(DashboardCategory.MAX_STATUS_VALUE);
        numeric.add(DashboardCategory.TOTAL_COMPONENTS);

        ObjectWithParametersList<DashboardCategory> l = new ObjectWithParametersList<DashboardCategory>();
        l.addAll (m_categories.values());
        l.handleListOrFilterRequest(request, out, numeric, null, null, null);
    }
    /**
     * List all the entities in a certain category
     */
    public void listEntities (Element request,String category,PrintStream out) throws PssInternalException {
        // Only a category name built by this dashboard has entities; any other gets an empty list
        // answer.
        DashboardCategory c = m_categories.get(category);
        if (c == null) {
            ObjectWithParametersList<DashboardCategory> empty = new ObjectWithParametersList<DashboardCategory>();
            empty.handleListOrFilterRequest(request, out, new LinkedList<String>(), null, null, null);
            return;
        }
        c.listEntities (request,out);       
    }
}
