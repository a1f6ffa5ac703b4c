/*
 * Holds one server's view of a cluster and renders it as a listing row: the instances loaded onto
 * the server, whether it is selected, and whether action items are pending for it.
 * checkActionItems must run before getParameters for the action-item state to show, since only
 * that call sets the flag. The instances column shows, in this priority, an action-item message,
 * an installing message, or a comma-joined list of non-template instance names.
 */
package com.sydalia.infra.cluster.core.servers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.install.ClustersInstallations;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/** Describes a cluster server. */
public class ClusterServer
	implements InterfaceObjectWithParameters
{
	private DbServer m_dbServer;
	private DbCluster m_dbCluster;
	private DbInstances m_dbInstances;
	private boolean m_selected;
	/**
	 * Starts false and is set only by checkActionItems when that call finds at least one item;
	 * this class never sets it back to false.
	 */
	private boolean m_hasActionItems;

	/**
	 * Constructor.
	 * 
	 * @param dbServer
	 * @param selected
	 */
	public ClusterServer(DbCluster dbCluster, DbServer dbServer, boolean selected)
	{
		m_dbServer = dbServer;
		m_dbCluster = dbCluster;
		m_dbInstances = new DbInstances();
		m_selected = selected;
		m_hasActionItems = false;
	}

	/**
	 * Add DB instance.
	 * 
	 * @param dbInstance
	 */
	public void add(DbInstance dbInstance)
	{
		m_dbInstances.add(dbInstance);
	}

	/**
	 * {@inheritDoc}
	 */
	public Parameters getParameters(Object configuration)
		throws PssInternalException
	{
		UiLanguage language;
		Parameters parameters;

		// The configuration object must be a UiLanguage; any other type throws ClassCastException
		// here.
		language = (UiLanguage) configuration;
		parameters = new Parameters();
		parameters.setParameter("server", m_dbServer.getName());
		parameters.setParameter("server-id", m_dbServer.getId());
		parameters.setParameter("cluster-id", m_dbCluster.getId());
		parameters.setParameter("instances", getInstances(language));
		parameters.setParameter("selected", m_selected);

		return parameters;
	}

	/** Returns DB instances found on the server. */
	private String getInstances(UiLanguage language)
		throws PssInternalException
	{
		String instances;
		boolean first;

		// check if there are any action items
		if (m_hasActionItems)
		{
			return new UiMessage(17916,
				"action items").getText(language, false);
		}

		// check if in the process of installing
		if (ClustersInstallations.isRunning(m_dbCluster, m_dbServer))
		{
			return new UiMessage(17918,
				"installing").getText(language, false);
		}

		// return DB instances
		first = true;
		// Example: instances A, a template instance T, then B give "A,B". The first flag keeps a
		// leading comma off, and an empty or all-template set gives an empty string.
		instances = "";
		for (DbInstance dbInstance : m_dbInstances)
		{
			if (I3Instance.isTemplateInstance(dbInstance.getName(),
				dbInstance.getTechnology().getCode()))
			{
				continue;
			}
			if (first)
			{
				first = false;
				instances = dbInstance.getName();
				continue;
			}
			instances += "," + dbInstance.getName();
		}

		return instances;
	}

	/**
	 * Return the action items applicable to the cluster server.
	 * 
	 * @param actionItems
	 * @param clusterInstances
	 * @return action items
	 * @throws PssInternalException
	 */
	public ActionItems checkActionItems(ActionItems actionItems,
		DbCluster dbCluster, DbInstances clusterInstances)
		throws PssInternalException
	{
		ActionItems items;

		items = new ActionItems();
		// Only items whose installation server is this server are kept, and both checks below work
		// on that reduced set.
		actionItems = actionItems.filterByInstallationServer(m_dbServer);
		checkServerActionItems(items, actionItems, dbCluster.getName(),
			dbCluster.getTechnology().getCode());
		checkInstancesActionItems(items, actionItems, clusterInstances);
		
		// Server-level and instance-level items are checked together, and any match marks this
		// server as having action items.
		if (items.getSize() > 0)
		{
			m_hasActionItems = true;
		}

		return items;
	}

	/** Check DB instances action items for this server. */
	private void checkInstancesActionItems(ActionItems items,
		ActionItems actionItems, DbInstances dbInstances)
		throws PssInternalException
	{
		DbInstance instance;

		for (ActionItem item : actionItems.getItems())
		{
			instance = item.getDbInstance();
			if (instance == null)
			{
				continue;
			}
			// An item is added once per matching cluster instance, so a duplicate entry in the
			// instance list adds the same item twice.
			for (DbInstance clusterInstance : dbInstances)
			{
				if (clusterInstance.equals(instance))
				{
					items.add(item);
				}
			}
		}
	}

	/** Check server action items. */
	private void checkServerActionItems(ActionItems items,
		ActionItems actionItems, String clusterName, String technology)
		throws PssInternalException
	{
		// Server items must carry this cluster's name and technology as parameters, and then only
		// the create-link id and the two restart resource ids are kept.
		actionItems = actionItems.filterByResourceParameter("cluster-name", clusterName);
		actionItems = actionItems.filterByResourceParameter("cluster-technology", technology);
		items.add(actionItems.filterByResourceId(
			ClusterServers.ACTION_ITEM_CREATE_LINK));
		items.add(actionItems.filterByResourceId(
			ClusterServers.ACTION_ITEM_RESTART_JVMS_J2EE));
		items.add(actionItems.filterByResourceId(
			ClusterServers.ACTION_ITEM_RESTART_JVMS_WEB));
	}
}
