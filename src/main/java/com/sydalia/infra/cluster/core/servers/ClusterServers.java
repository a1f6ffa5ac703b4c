/*
 * Gathers every server relevant to one cluster and manages servers joining or leaving it.
 * Construction order matters: selected servers are loaded first from the cluster's instances and
 * server links, then action items are checked on those only, then the proxy's remaining servers
 * are added as unselected. Adding a server files a restart action item, plus a link-creation item
 * when folders differ, and records the server link. Removing is refused while the server still
 * hosts cluster instances; otherwise it deletes the link and those items. Both operations clear
 * the dependency cache afterwards.
 */
package com.sydalia.infra.cluster.core.servers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.actionitem.core.dependency.cluster.ClusterActionItemsDependency;
import com.sydalia.infra.cluster.core.CalculationData;
import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Element;

/** Describes cluster servers. */
public class ClusterServers
{
	/**
	 * Resource ids for the action item messages; ClusterServer filters pending items by these same
	 * ids.
	 */
	public static final int ACTION_ITEM_RESTART_JVMS_WEB = 17913;
	public static final int ACTION_ITEM_RESTART_JVMS_J2EE = 17914;

	public static final int ACTION_ITEM_CREATE_LINK = 17915; 
	/**
	 * Parameter names written into each item message, later matched by removeActionItem and
	 * ClusterServer to find items belonging to this cluster.
	 */
	public static final String ACTION_ITEM_PARAMETER_CLUSTER_NAME = "cluster-name";
	public static final String ACTION_ITEM_PARAMETER_CLUSTER_TECHNOLOGY = "cluster-technology";
	
	/**
	 * Keyed by server, so a server reached through several instances or a link gets a single
	 * entry.
	 */
	private HashMap<DbServer, ClusterServer> m_servers;
	private DbCluster m_dbCluster;
	/**
	 * Holds the action items found for the selected servers at construction; it stays empty when
	 * no server is selected.
	 */
	private ActionItems m_items;
	
	/**
	 * Constructor.
	 * 
	 * @param dbCluster
	 * @throws PssInternalException
	 */
	public ClusterServers(DbCluster dbCluster)
		throws PssInternalException
	{
		this(dbCluster, new CalculationData());
	}
	
	/**
	 * Constructor.
	 * 
	 * @param dbCluster
	 * @param data
	 * @throws PssInternalException
	 */
	public ClusterServers(DbCluster dbCluster, CalculationData data)
		throws PssInternalException
	{
		m_dbCluster = dbCluster;
		m_servers = new HashMap<DbServer, ClusterServer>();
		loadSelectedServers(data);
		// Runs before loadAvailableServers, so only selected servers are checked for action items
		// and unselected ones added later never are.
		loadSelectedActionItems(data);
		loadAvailableServers(data);
	}

	/**
	 * Load action items.
	 * 
	 * @throws PssInternalException
	 */
	private void loadSelectedActionItems(CalculationData data) 
		throws PssInternalException
	{
		m_items = new ActionItems();
		
		for (ClusterServer server : m_servers.values())
		{
			// Each server's items are merged into one collection, and pending items and cluster
			// instances are fetched from data again on each pass.
			m_items.add(server.checkActionItems(
				data.getAllPendingActionItems(), m_dbCluster,
				data.getClusterInstances(m_dbCluster.getId())));
		}
	}

	/**
	 * Load available cluster servers.
	 * 
	 * @throws PssInternalException
	 */
	private void loadAvailableServers(CalculationData data) 
		throws PssInternalException
	{
		DbServers servers;
		
		servers = data.getAllProxyServersWithBa(m_dbCluster.getProxy().getId());
		// Already-loaded servers are dropped here; load would keep their existing entry anyway, so
		// they stay selected.
		servers.removeAll(m_servers.keySet());
		for (DbServer dbServer : servers)
		{
			load(dbServer, false);
		}
	}

	/**
	 * Load selected cluster servers.
	 * 
	 * @throws PssInternalException
	 */
	private void loadSelectedServers(CalculationData data) 
		throws PssInternalException
	{
		for (DbInstance dbInstance : data.getClusterInstances(m_dbCluster.getId()))
		{
			// Servers hosting a cluster instance become selected and collect those instances, and
			// servers linked to the cluster are then added as selected even with no instances.
			load(dbInstance);
		}
		for (DbClusterServer dbClusterServer : data.getClusterServers(m_dbCluster.getId()))
		{
			load(dbClusterServer.getServer(), true);
		}
	}

	private ClusterServer load(DbServer dbServer, boolean selected)
	{
		ClusterServer clusterServer;

		// The first call for a server fixes its selected flag, and later calls return the existing
		// entry unchanged.
		clusterServer = m_servers.get(dbServer);
		if (clusterServer == null)
		{
			clusterServer = new ClusterServer(m_dbCluster, dbServer, selected);
			m_servers.put(dbServer, clusterServer);
		}

		return clusterServer;
	}

	private void load(DbInstance dbInstance)
		throws PssInternalException
	{
		ClusterServer clusterServer;

		clusterServer = load(dbInstance.getServer(), true);
		clusterServer.add(dbInstance);
	}

	/** Generate cluster servers listing. */
	public void list(Element request, UiLanguage language, PrintStream output) 
		throws PssInternalException
	{
		ObjectWithParametersList<ClusterServer> list;

		list = new ObjectWithParametersList<ClusterServer>();
		list.addAll(m_servers.values());
		list.setConfiguration(language);
		list.handleListOrFilterRequest(request, output, null, null, null, null);
	}

	/**
	 * Add server action items and connect server to cluster.
	 * 
	 * @param dbServer
	 * @throws PssInternalException
	 */
	public void add(DbServer dbServer)
		throws PssInternalException
	{
		// Action items are filed before the link is recorded, and the cache clear runs only if
		// both succeed, since an exception skips it.
		addActionItems(dbServer);
		connectToCluster(dbServer);

		ClusterActionItemsDependency.clearCache();
	}

	private void connectToCluster(DbServer dbServer) 
		throws PssInternalException
	{
		DbClusterServer dbClusterServer;

		// An existing link means the server is already connected, so no second record is created.
		dbClusterServer = DbClusterServer.load(dbServer, m_dbCluster, false);
		if (dbClusterServer != null)
		{
			return;
		}
		dbClusterServer = new DbClusterServer(dbServer, m_dbCluster, true);
		dbClusterServer.add();
	}

	/** Add action items. */
	private void addActionItems(DbServer dbServer)
		throws PssInternalException
	{
		addActionItem(dbServer, getRestartResource(), null);
		// A link-creation item, carrying this folder, is filed only when the server's installation
		// folder differs from it.
		String clusterFolder = new ClusterTemplateRegistry(m_dbCluster).getInstallationFolder();
		if (!sameFolder(clusterFolder, dbServer)) 
		{
			addActionItem(dbServer, ACTION_ITEM_CREATE_LINK, clusterFolder);
		}
	}
	
	private int getRestartResource() throws PssInternalException
	{
		// Web-technology clusters get the web restart item, and every other technology gets the
		// J2EE one.
		if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(
			m_dbCluster.getTechnology().getCode()))
		{
			return ACTION_ITEM_RESTART_JVMS_WEB;
		}
		return ACTION_ITEM_RESTART_JVMS_J2EE;
	}

	private boolean sameFolder(String clusterFolder, DbServer dbServer)
		throws PssInternalException
	{
		String serverFolder;
		
		serverFolder = dbServer.getInstallationFolder();
		// On Windows servers the comparison ignores case, so C:\App and c:\app match; on other
		// systems they differ.
		if (dbServer.getOsType().equals(FactoryOsType.WIN))
		{
			serverFolder = EnhancedString.lower(serverFolder);
			clusterFolder = EnhancedString.lower(clusterFolder);
		}
		return serverFolder.equals(clusterFolder);
	}

	/** Remove server action items and disconnect server from cluster. */
	public void remove(DbServer dbServer)
		throws PssInternalException
	{
		// Disconnect runs first, so if instances remain the exception stops before any action
		// items are removed or the cache is cleared.
		disconnectFromCluster(dbServer);
		removeActionItems(dbServer);
		
		ClusterActionItemsDependency.clearCache();
	}

	/** Disconnect server from cluster. */
	private void disconnectFromCluster(DbServer dbServer)
		throws PssInternalException
	{
		DbClusterServer dbClusterServer;
		DbInstances dbInstances;
		
		// Any cluster instance on this server blocks removal with error 17904, naming the server
		// and the cluster.
		dbInstances = m_dbCluster.getInstances(true);
		dbInstances = dbInstances.filterByServer(dbServer);
		if (dbInstances.size() > 0)
		{
			InfraException e = new InfraException(
				17904,
				"remove instances first");
			e.setParameter("server", dbServer.getName());
			e.setParameter("cluster", m_dbCluster.getName());
			throw e;
		}

		// A missing link is not an error, and removal still goes on to the action items.
		dbClusterServer = DbClusterServer.load(dbServer, m_dbCluster, false);
		if (dbClusterServer == null)
		{
			return;
		}

		dbClusterServer.delete();
	}

	/** Remove action items. */
	private void removeActionItems(DbServer dbServer)
		throws PssInternalException
	{
		// Removes the restart item for the cluster's current technology and any create-link item,
		// whether or not one was filed.
		removeActionItem(dbServer, getRestartResource());
		removeActionItem(dbServer, ACTION_ITEM_CREATE_LINK);
	}

	private void removeActionItem(DbServer dbServer, int resource) 
		throws PssInternalException
	{
		ActionItems allPending, items;
		DbInstallation dbInstallation;

		// The pending items of this resource that this cluster created on the server's
		// infrastructure installation are deleted.
		allPending = ActionItems.getPendingItems(resource);
		dbInstallation = RegisteredProductInfrastructure.getInfraInstallation(
			dbServer, true, true);
		items = allPending.filter(dbInstallation)
			.filterByResourceParameter(ACTION_ITEM_PARAMETER_CLUSTER_NAME, m_dbCluster.getName())
			.filterByResourceParameter(ACTION_ITEM_PARAMETER_CLUSTER_TECHNOLOGY,
				m_dbCluster.getTechnology().getCode());
		items.invokeDelete();
	}

	private void addActionItem(DbServer dbServer, int resource, String clusterFolder) 
		throws PssInternalException
	{
		DbInstallation dbInstallation;
		ActionItem item;
		UiMessage message;

		dbInstallation = RegisteredProductInfrastructure.getInfraInstallation(dbServer, true,
			true);
		message = new UiMessage(resource);
		message.setParameter("server", dbServer.getName());
		message.setParameter("server-folder", dbServer.getInstallationFolder());
		message.setParameter(ACTION_ITEM_PARAMETER_CLUSTER_NAME, m_dbCluster.getName());
		message.setParameter(ACTION_ITEM_PARAMETER_CLUSTER_TECHNOLOGY, 
			m_dbCluster.getTechnology().getCode());
		if (clusterFolder != null) 
		{
			message.setParameter("cluster-folder", clusterFolder);
		}
		// The item is attached to the server's infrastructure installation, where removeActionItem
		// later finds it by that installation and the cluster parameters.
		item = new ActionItem(dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null);
		item.add();
	}

	public boolean hasActionItems()
	{
		// Reflects only the items collected at construction; later add or remove calls do not
		// update it.
		if (m_items.getSize() > 0)
		{
			return true;
		}

		return false;
	}

	public ActionItems getActionItems()
	{
		return m_items;
	}
}
