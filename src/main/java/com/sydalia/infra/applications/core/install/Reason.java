/*
 * Holds one reason behind an install recommendation. It records the reason's message resource id,
 * the source instances that share that reason, and, for one specific id, a source server. It is
 * built from a single database row and grows through append as InstallRecommend merges other rows
 * with the same id. getText renders the message with either the server name or a list of instance
 * descriptions, and for certain ids it collapses clustered instances into their cluster. It also
 * answers apptier matching and install permission checks across all its source instances.
 */
package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Iterator;

public class Reason
{
	/**
	 * Source instances in merge order; the first comes from the constructor's row and is the one
	 * getSourceInstance returns.
	 */
	private DbInstances	m_instances;
	/**
	 * Message resource id, also the key under which InstallRecommend stores this object.
	 */
	private int			m_resource;
	/**
	 * Set only for reason id 11286; when it is set, getText names this server instead of the
	 * instances.
	 */
	private DbServer	m_server;

	public Reason(DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		m_resource = dbInstallRecommend.getReason();
		if (m_resource == 11286)
		{
			int server = dbInstallRecommend.getParameters().getParameterValueAsInteger("source-server-id", true);
			m_server = DbServer.loadById(server, false);
		}
		m_instances = new DbInstances();
		DbInstance instance = DbInstance.loadById(dbInstallRecommend.getSourceInstance(), true);
		m_instances.add(instance);
	}

	public int getResourceId()
	{
		return m_resource;
	}

	public DbInstance getSourceInstance()
	{
		return m_instances.getFirst();
	}

	/**
	 * Only the other reason's first instance is added; callers pass a reason fresh from the
	 * constructor, which holds exactly one instance.
	 */
	public void append(Reason newReason)
	{
		m_instances.add(newReason.getSourceInstance());
	}

	/**
	 * Apptiers of any technology other than TECHNOLOGY_ORACLE always match. For a
	 * TECHNOLOGY_ORACLE apptier, the loop returns true at the first source instance that is not
	 * TECHNOLOGY_ORACLE or that lists the apptier. For example, with instances [an oracle one
	 * without the tier, a non-oracle one], the match happens at the second.
	 */
	public boolean isMatchBySourceApptier(DbAppTier apptier) throws PssInternalException
	{
		if (!apptier.getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
			return true;
		
		for (DbInstance sourceInstance : m_instances)
		{
			if (!sourceInstance.getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
				return true;
			for (DbAppTier each : sourceInstance.getAppTiers().getApptiers())
				if (each.equals(apptier))
					return true;
		}
		return false;
	}

	/**
	 * Instances of reasons with these ids are grouped by cluster in getInstancesDescription.
	 */
	private boolean isClusterMessage()
	{
		if (m_resource == 11244)
			return true;
		if (m_resource == 11248)
			return true;
		if (m_resource == 11249)
			return true;
		if (m_resource == 11250)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public String getText(UiLanguage lang, boolean html) throws PssInternalException
	{
		UiMessage message = new UiMessage(m_resource, "the source instances are...");
		
		// When a server is set, the message gets only the server name, and the instance list is
		// not rendered.
		if (m_server == null)
		{
			EnhancedList<String> instances = getInstancesDescription(lang, html);
			String separator = UiMessage.getSeparator(html);
			message.setParameter("instances", instances.toNiceString(separator));
		}
		else
			message.setParameter("server", m_server.getName());
			
		return message.getText(lang, html);
	}

	/**
	 * Works on a copy of all instances. For cluster reasons, clustered instances are removed from
	 * the copy and one line is added per cluster, so the remaining instances follow the cluster
	 * lines. For example, A and B in cluster C plus D outside any cluster give the lines C, then
	 * D.
	 */
	private EnhancedList<String> getInstancesDescription(UiLanguage lang, boolean html) throws PssInternalException
	{
		EnhancedList<String> description;
		description = new EnhancedList<String>();
		DbInstances nonCluster;
		nonCluster = new DbInstances();
		nonCluster.addAll(m_instances);
		if (isClusterMessage())
			getClustersDescription(lang, html, description, nonCluster);
		for (DbInstance instance : nonCluster)
		{
			description.add(instance.getDescription().getText(lang, html));
		}
		return description;
	}

	/**
	 * Instances whose technology does not auto-install clusters, or whose cluster is STANDALONE,
	 * stay in nonCluster. The others are removed through the iterator, which allows removal during
	 * the loop, and each of their clusters is recorded once.
	 */
	private void getClustersDescription(UiLanguage lang, boolean html, EnhancedList<String> description, DbInstances nonCluster) throws PssInternalException
	{
		DbClusters	clusters;
		clusters = new DbClusters();
		for (Iterator<DbInstance> iterator = nonCluster.iterator(); iterator.hasNext();)
		{
			DbInstance instance = iterator.next();
			if (!instance.getTechnologyCode().isClusterAutoInstall())
				continue;
			DbCluster dbCluster = instance.getCluster();
			if (ClusterType.STANDALONE.equals(dbCluster.getType()))
				continue;
			clusters.addIfNotExists(dbCluster);
			iterator.remove();
		}
		for (DbCluster cluster : clusters)
		{
			description.add(cluster.getDescription().getText(lang, html));
		}
	}
	
	/**
	 * True as soon as any source instance grants ADMINISTRATE_INSTALL for the instance resource
	 * type.
	 */
	public boolean hasPermission(UserPermissionsManager userPermissionsManager) throws PssInternalException
	{
		for (DbInstance instance : m_instances)
			if (userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE, instance.getId(), new Permission[]{UserPermissionsManager.ADMINISTRATE_INSTALL}))
				return true;
		return false;
	}
}
