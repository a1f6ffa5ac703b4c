package com.sydalia.infra.sitemap.core;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.infra.tree.core.EnvironmentLink;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Gathers all we know about applications<br>
 * 
 */
public class Applications
{
	public static final String ENVIRONMENTS = "environments";

	private static final int RESOURCE_INSTANCE_NO_OPERATION = 0;
	/**
	 * Message codes for restart notices. TAC_TO_TAC, TAC_TO_NONE and NONE_TO_TAC share 11107, so
	 * those three transitions show the same text. Zero means no notice.
	 */
	private static final int RESOURCE_INSTANCE_TAC_TO_SMT = 11108;
	private static final int RESOURCE_INSTANCE_TAC_TO_TAC = 11107;
	private static final int RESOURCE_INSTANCE_TAC_TO_NONE = 11107;
	private static final int RESOURCE_INSTANCE_SMT_TO_TAC = 11109;
	private static final int RESOURCE_INSTANCE_NONE_TO_TAC = 11107;
	
	/**
	 * Id -> Application
	 */
	private Map<Integer, Application> m_applications = new HashMap<Integer, Application>();
	/**
	 * List of relevant instances
	 */
	private List<I3Instance> m_instances = new LinkedList<I3Instance>();

	/**
	 * Show empty tiers?
	 */
	private boolean m_includeEmpty;
	
	
	/**
	 * Client language
	 */
	private UiLanguage m_language;
	
	private Permission m_requiredPermission; 
	
	/**
	 * Ctor<br>
	 * @param userId
	 * @param language
	 * @param includeEmpty
	 * @throws InfraException
	 */
	public Applications (int userId, UiLanguage language, boolean includeEmpty, boolean normal, String groupName, boolean nodeForTemplatesHa) throws PssInternalException
	{
		// includeEmpty decides three things here: the required permission, the forMonitorView
		// flag, and the negated forMonitorTree flag.
		this (userId, language, includeEmpty, getRequiredPermissionStandard (includeEmpty), groupName, nodeForTemplatesHa, includeEmpty, ! includeEmpty);
	}
	
	/**
	 * Get the standard applications info object, on which everything is done by default
	 * @param userId
	 * @param language
	 * @param viewPermission
	 * @return
	 * @throws PssInternalException
	 */
	public static Applications getStandard (int userId, UiLanguage language, Permission viewPermission) throws PssInternalException
	{
		Applications applications;
		
		// Includes empty environments, an empty group name for all groups, and both monitor flags
		// off.
		applications = new Applications (userId, language, /* include-empty */ true, viewPermission, /* groupName -> take all */ "", true, false, false);
		return applications;
	}
		
	/**
	 * Ctor<br>
	 * @param userId
	 * @param language
	 * @param includeEmpty
	 * @param requiredPermission
	 * @throws InfraException
	 */
	public Applications (int userId, UiLanguage language, boolean includeEmpty, Permission requiredPermission, String groupName, boolean nodeForTemplatesHa, boolean forMonitorView, boolean forMonitorTree) throws PssInternalException
	{
		SiteMapLogger.fine ("loading all");
		m_language = language;
		m_includeEmpty = includeEmpty;
		m_requiredPermission = requiredPermission;

		// Must run first: every later loader looks environments up in m_applications and skips
		// rows whose environment is not there, so nothing is attached until this has filled the
		// map.
		loadApplicationsAndTiers (userId, groupName);
		loadConnections ();
		loadOs ();
		loadVm ();
		loadStorage ();
		loadOaDependencies ();
		// Instances are attached only after all environments exist, because an instance whose
		// environment link points to an unloaded environment is dropped.
		loadInstances (userId, groupName, nodeForTemplatesHa, forMonitorTree, forMonitorView);
		updateEnvironmentInstalledIndicator ();
		updateTechnologiesAndTiersString ();
		calculateTpmVersion ();
	}
	
	/**
	 * For each and every environment, calculate TPM version
	 * @throws PssInternalException
	 */
	private void calculateTpmVersion () throws PssInternalException
	{
		ServersVersions serversVersions;
		
		serversVersions = UpdatesCache.getServersVersions (/* only-update */ false);
		// Runs last so every environment is fully loaded before its version is computed. Versions
		// are read once and shared by all environments.
		for (Application environment : m_applications.values())
		{
			environment.calculateTpmVersion (serversVersions);
		}
	}
	
	/**
	 * Generate technologies and tiers string for each environment<br>
	 * The string is used later for searches<br>
	 * @throws PssInternalException
	 */
	private void updateTechnologiesAndTiersString () throws PssInternalException
	{
		for (Application environment : m_applications.values())
		{
			// Run after instances are attached, using the same include-empty setting as the
			// listing.
			environment.updateTechnologiesAndTiersString (m_includeEmpty);
		}
		
	}
	
	/**
	 * Create list with no elements in it<br>
	 * @param language
	 * @param includeEmpty
	 * @throws InfraException
	 */
	private Applications (UiLanguage language, boolean includeEmpty) throws PssInternalException
	{
		m_language = language;
		m_includeEmpty = includeEmpty;
	}
	
	/**
	 * Check if certain instance can be copied/moved or not<br>
	 * If not, throw fatal exception<br>
	 * @param lInstanceId
	 * @throws PssInternalException
	 */
	public static void verifyInstanceCopyMoveAllowed (int lInstanceId) throws PssInternalException
	{
		DbInstance dbInstance;
		
		dbInstance = DbInstance.loadById (lInstanceId, true); 
		// Only Sybase replication server instances are refused, with error number 11139. Other
		// technologies pass without exception.
		if (RegisteredProductSybase.TECHNOLOGY_REPLICATION.equals (dbInstance.getTechnologyCode()))
		{
			InfraException infraException;
			
			infraException = new InfraException (/* lowerException */ null, new TechnologyCodeSybaseReplicationServer().getResourceTextSafe() + " instances cannot be moved/copied.");
			infraException.setErrorNumber (11139);
			throw infraException;
		}
	}
	
	
	/**
	 * For each and every application, update "proxy has alerts/insight/foresight installed" parameter.<br>
	 * @throws PssInternalException
	 */
	private void updateEnvironmentInstalledIndicator () throws PssInternalException
	{
		List<DbProxy> dbProxiesWithAlertsInstalled;
		List<DbProxy> dbProxiesWithInsightInstalled;
		List<DbProxy> dbProxiesWithForesightInstalled;
		DbProxies dbProxies;
		
		dbProxiesWithAlertsInstalled = new ArrayList<DbProxy>();
		dbProxiesWithInsightInstalled = new ArrayList<DbProxy>();
		dbProxiesWithForesightInstalled = new ArrayList<DbProxy>();
		dbProxies = DbProxies.loadAll (/* save-to-db */ true);
		// Proxies are classified once here rather than once per application.
		for (DbProxy dbProxy : dbProxies)
		{
			if (RegisteredProductInsight.TYPE_FOCAL.isInstalled (dbProxy))
			{
				dbProxiesWithInsightInstalled.add (dbProxy);
			}
			if (RegisteredProductForesight.TYPE_FOCAL.isInstalled (dbProxy))
			{
				dbProxiesWithForesightInstalled.add (dbProxy);
			}
			if (RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled (dbProxy))
			{
				dbProxiesWithAlertsInstalled.add (dbProxy);
			}
		}
		
		
		// DbProxy.equals decides membership. An application whose proxy has none of the three
		// products installed gets false for all flags.
		for (Application application : m_applications.values())
		{
			DbProxy proxy;
			
			proxy = application.getProxy();
			application.m_installedAlerts = dbProxiesWithAlertsInstalled.contains (proxy);
			application.m_installedForesight = dbProxiesWithForesightInstalled.contains (proxy); 
			application.m_installedInsight = dbProxiesWithInsightInstalled.contains (proxy);
		}
	}
	
	/**
	 * Return the environments and instances belonging to the given proxy<br>
	 * @param proxyId
	 * @return
	 * @throws PssInternalException
	 */
	public Applications getByProxy (int proxyId) throws PssInternalException
	{
		Applications results;
	
		results = new Applications (m_language, this.m_includeEmpty);
		for (Application environment : m_applications.values())
		{
			if (environment.getProxy().getId() == proxyId)
			{
				// The result shares the same Application and I3Instance objects with this one, so
				// changes made through either are visible in both. Built with the private
				// constructor, so nothing is read from the database.
				results.m_applications.put (environment.getId(), environment);
			}
		}
		for (I3Instance instance : m_instances)
		{
			if (instance.getProxyId() == proxyId)
			{
				results.m_instances.add (instance);
			}
		}
		return results;
	}
	
	
	
	/**
	 * Load all connections
	 * Assume that it is OK to create RS now to copy parameters<br>
	 * @throws InfraException
	 */
	private void loadConnections () throws PssInternalException
	{
		I3DbResultSetQuery query;
		
		query = new I3DbResultSetQuery("GetAppTiersConnections", "in_site_map.xml");
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				Application application;
				
				// Rows for environments not loaded, such as another group or ones without
				// permission, are ignored.
				application = m_applications.get (Application.getId (row));
				if (application != null)
				{
					application.loadConnection(row);
				}
			}
		}
		finally
		{
			// Freed in finally so the query is released even when a row handler throws. The same
			// pattern is used by every loader below.
			query.free();
			query = null;
		}
	}
	
	/**
	 * Load environment OS info<br>
	 * @throws InfraException
	 */
	private void loadOs () throws PssInternalException
	{
		I3DbResultSetQuery query;
		
		query = new I3DbResultSetQuery("GetEnvironmentsOs", "in_site_map.xml");
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				Application environment;
				
				environment = m_applications.get (Application.getId (row));
				if (environment != null)
				{
					environment.loadOs (row);
				}
			}
		}
		finally
		{
			query.free();
			query = null;
		}
	}
	
	/**
	 * Load environments that run on VM
	 * @throws InfraException
	 */
	private void loadVm () throws PssInternalException
	{
		I3DbResultSetQuery query;
		
		query = new I3DbResultSetQuery("GetEnvironmentsVm", "in_site_map.xml");
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				Application application;
				
				application = m_applications.get (Application.getId (row));
				if (application != null)
				{
					application.loadVm (row);
				}
			}
		}
		finally
		{
			query.free();
			query = null;
		}
	}
	
	/**
	 * Mark environments that have storage
	 * @throws InfraException
	 */
	private void loadStorage () throws PssInternalException
	{
		I3DbResultSetQuery query;
		
		query = new I3DbResultSetQuery ("GetEnvironmentsStorage", "in_site_map.xml");
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				Application environment;
				
				environment = m_applications.get (Application.getId (row));
				if (environment != null)
				{
					// Any row for a loaded environment marks it as having storage. Environments
					// with no row keep their default.
					environment.setStorage (true);
				}
			}
		}
		finally
		{
			query.free();
			query = null;
		}
	}
	
	
	/**
	 * Load OA dependencies<br>
	 * @throws PssInternalException
	 */
	private void loadOaDependencies () throws PssInternalException
	{
		I3DbResultSetQuery query;
		
		query = new I3DbResultSetQuery ("GetOaDependencies", "in_site_map.xml");
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				Application environment;
				
				environment = m_applications.get (Application.getId (row));
				if (environment != null)
				{
					environment.loadOa (row);
				}
			}
		}
		finally
		{
			query.free();
			query = null;
		}
		
	}
	
	
	/**
	 * Load all applications
	 * @throws InfraException
	 */
	private void loadApplicationsAndTiers (int userId, String groupName) throws PssInternalException
	{
		I3DbResultSetQuery query;
		Parameters parameters;
		
		parameters = new Parameters ();
		parameters.setParameter ("group_name", groupName);
		query = new I3DbResultSetQuery ("GetEnvironmentsAndAppTiers",
				"in_site_map.xml", parameters, /* list */ null);
		try
		{
			HashMap<String, String> row;
			
			while ((row = query.getNext()) != null)
			{
				int environmentId;
				Application environment;
				
				environmentId = Application.getId (row);
				environment = m_applications.get (environmentId);
				if (environment == null)
				{
					environment = new Application (environmentId, m_language, m_includeEmpty);
				}
				// An environment spans several rows, one per tier. It enters the map only once
				// load accepts a row, so an environment whose rows all fail load, for example
				// because the user lacks the required permission, never appears. Later rows keep
				// mutating the same object, and putting it again is harmless.
				if (environment.load(userId, row, m_requiredPermission))
				{
					m_applications.put (environmentId, environment);
				}
			}
		}
		finally
		{
			query.free();
			query = null;
		}
	}
	
	
	public static Permission getRequiredPermissionStandard (boolean includeEmpty)
	{
		// Showing empty environments needs administrate-view. Otherwise monitor-view is enough.
		if (includeEmpty)
		{
			return UserPermissionsManager.ADMINISTRATE_VIEW;
		}
		else
		{
			return UserPermissionsManager.MONITOR_VIEW;
		}
	}
	
	/**
	 * Load all instances belonging to the environments and tiers being loaded<br>
	 * @throws InfraException
	 */
	private void loadInstances (int userId, String groupName, boolean nodeForTemplatesHa, boolean forMonitorTree, boolean forMonitorView) throws PssInternalException
	{
		Collection<I3Instance> instances;
		
		instances = new LinkedList<I3Instance>();
		// Loads only while m_instances is empty. A second call on a filled object does nothing.
		if (m_instances.size() == 0)
		{
			TreeNodeRoot node;
			
			node = new TreeNodeRoot (Integer.valueOf (userId), m_language, m_requiredPermission, forMonitorView, forMonitorTree, groupName);
			instances = node.getInstances (/* general-instances-only */ false, nodeForTemplatesHa);
		}
		for (I3Instance instance : instances)
		{
			EnvironmentLink instanceTier = null;
			
			// Start-point instances may carry at most one environment link. Instances with none,
			// or linked to an environment not loaded, are skipped and never reach m_instances.
			if (instance.getEnvironmentLinks().size() > 1)
			{
				throw new InfraException (/* lowerException */ null, "Start point instances list should not have more then one tier link");
			}
			if (!instance.getEnvironmentLinks().isEmpty())
			{
				instanceTier = (EnvironmentLink) instance.getEnvironmentLinks().getFirst();
			}
			if (null != instanceTier)
			{
				Application application;
				
				application = m_applications.get (Integer.valueOf (instanceTier.getEnvironmentId()));
				if (null != application)
				{
					application.loadInstance (instance, instanceTier.getTierId());
					m_instances.add (instance);
				}
			}
		}
	}
		
	/**
	 * Standard output - no parameters are given<br>
	 * @param data
	 * @param out
	 * @throws PssInternalException
	 */
	public void printStandard (Element data, PrintStream out) throws PssInternalException
	{
		print (data, out, /* environment-level-only */ false, /* asRowset */ false, /* excludeTiers */ "");
	}
	
	
	/**
	 * Print requested
	 * @param data
	 * @param out
	 * @param environmentLevelOnly
	 * @param excludeTiers - Tier names to exclude, separated by commas
	 * @throws InfraException
	 */
	public void print (Element data, PrintStream out, boolean environmentLevelOnly, boolean asRowset, String excludeTiers) throws PssInternalException
	{
		ObjectWithParametersList <Application> objectWithParametersList;
		LinkedList<String> tiersLeaves;
		
		objectWithParametersList = new ObjectWithParametersList<Application>();
		objectWithParametersList.addAll (getEnvironmentsList());
		// As a rowset, the default row element names are kept. Otherwise rows are wrapped as
		// environments/environment.
		if (! asRowset)
		{
			objectWithParametersList.setRowsElement (ENVIRONMENTS);
			objectWithParametersList.setRowElement ("environment");
		}
		tiersLeaves = new LinkedList<String> ();
		// These names are passed as the tiers leaves, alongside the print data that carries
		// environmentLevelOnly and excludeTiers.
		tiersLeaves.add ("ENVIRONMENT_TECHNOLOGIES");
		tiersLeaves.add ("ENVIRONMENT_APPTIERS");
		objectWithParametersList.setInternalData (new ApplicationsPrintData (environmentLevelOnly, excludeTiers));
		objectWithParametersList.handleListOrFilterRequest (data, out, /* namesTranslation */ null, /* customizeSelector */ null, tiersLeaves, /* customizeElement */ null);
	}
	
	/**
	 * Return me all environments as sorted list<br>
	 * @return
	 */
	public LinkedList<Application> getEnvironmentsList() throws PssInternalException
	{
		LinkedList<Application> environments;
		
		environments = new LinkedList<Application>();
		for (Application environment : m_applications.values())
		{
			// Empty environments are listed only when m_includeEmpty is set. The result follows
			// Application's natural order.
			if (m_includeEmpty  ||  (! environment.isEmpty()))
			{
				environments.add (environment);
			}
		}
		Collections.sort (environments);
		return environments;
		
	}
	
	/**
	 * Return application id<br>
	 * @param pApplicationId
	 * @return
	 */
	public Application getApplicationById (int pApplicationId) throws PssInternalException
	{
		Application application;
		
		application = m_applications.get (Integer.valueOf (pApplicationId));
		// Unlike getEnvironment, a missing id always throws here.
		if (null == application)
		{
			throw new InfraException (null, "application id " + pApplicationId + " not found");  
		}
		return application;
	}
	
	
	/**
	 * Print all applications, but from application tier of the particular instance<br>
	 * @param pInstanceId
	 * @param pLanguageId
	 * @return
	 */
	public Element getInstanceApplicationsTiers (int pInstanceId, UiLanguage pLanguageId) throws PssInternalException
	{
		DbInstance dbInstance;
		Element environments;
		EnhancedSet<Application> allApplications;
		LinkedList<Application> sortedApplications;
		
		dbInstance = DbInstance.loadById (pInstanceId, /* setSourceInFullInfra */ true);
		environments = new Element ("rowset");
		// Copied into a set and sorted so output order follows Application's natural order. Only
		// environments on the same proxy as the instance contribute, and those with no tier
		// element are skipped.
		allApplications = new EnhancedSet<Application>(m_applications.values());
		sortedApplications = allApplications.toLinkedList();
		Collections.sort (sortedApplications);
		for (Application application : sortedApplications)
		{
			if (application.getProxy().equals (dbInstance.getProxy()))
			{
				Element environment;
				
				environment = application.getInstanceApplicationTier (dbInstance, pLanguageId);
				if (null != environment)
				{
					environments.addContent (environment);
				}
			}
		}
		return environments;
	}
	
	/**
	 * When user changes application tiers for the instance via GUI, we end up here to handle the change<br>
	 * @param pInstanceId
	 * @param pDataTiers
	 * @param guiApi 
	 * @throws InfraException
	 */
	public void setInstanceTiers (int pInstanceId, Element pDataTiers, GuiApi guiApi) throws PssInternalException
	{
		DbInstance dbInstance;
		LinkedList<Tier> oldTiers;
		LinkedList<Tier> newTiers;
		
		dbInstance = DbInstance.loadById (pInstanceId, /* setSourceInFullInfra */ true);
		oldTiers = getInstanceTiers (dbInstance);
		// Assumes the instance is already linked to at least one tier. LinkedList.getFirst throws
		// NoSuchElementException on an empty list.
		newTiers = getNewInstanceTiers (dbInstance, pDataTiers, oldTiers.getFirst());
		if (newTiers.isEmpty())
		{
			InfraException infraException;
				
			infraException = new InfraException (null, "must have one tier at least");
			infraException.setErrorNumber (11123);
			throw infraException;
		}
		setInstanceTiersCheckAllowed (dbInstance, oldTiers, newTiers);
		setInstanceTiersCheckPeoplesoft (dbInstance, newTiers);
		// The restart notice is shown before the cluster confirmation, so the user sees it even if
		// the change is then cancelled. The checks above it throw before anything is written.
		setInstanceTiersCheckRestart (dbInstance, oldTiers, newTiers, guiApi);
		setInstanceTiersCheckSlices (dbInstance, newTiers);
		// Commit, sync and inform run only when there is no cluster problem or the user confirmed
		// with OK. Cancel leaves the database untouched.
		if (setInstanceTiersClusterChangeOk(dbInstance, guiApi))
		{
			setInstanceTiersCommit (dbInstance, newTiers);
			// Sync to the proxy comes before informing the application tiers.
			launchSync (dbInstance.getProxy().getId());
			inform (dbInstance);
		}
	}
	
	/**
	 * Verify that peoplesoft is not mixed with SMT<br>
	 * Throw exception if it is<br>
	 * @param pDbInstance
	 * @param pNewTiers
	 * @throws InfraException
	 */
	private void setInstanceTiersCheckPeoplesoft (DbInstance pDbInstance, LinkedList<Tier> pNewTiers) throws PssInternalException
	{
		int tacLinks;
		boolean smtLink;
		boolean errorNeeded;
		
		tacLinks = 0;
		smtLink = false;
		for (Tier tier : pNewTiers)
		{
			// A tier reporting both TAC and SMT is counted only as TAC because of the else-if.
			if (tier.isSmartLinkDefinedTac())
			{
				tacLinks++;
			}
			else if (tier.isSmartLinkDefinedSmt())
			{
				smtLink = true;
			}
		}
		/* 
		 * Now evaluate rules:
		 * 1. PPS cannot be mixed with SMT
		 * 2. Only one PPS link is allowed
		 */
		errorNeeded = false;
		// Examples: one TAC with any SMT fails, and two TAC fail. One TAC alone, or any number of
		// SMT with no TAC, pass.
		if (smtLink) 
		{
			if (tacLinks > 0)
			{
				errorNeeded = true;
			}
		}
		if (tacLinks > 1)
		{
			errorNeeded = true;
		}
		if (errorNeeded)
		{
			InfraException infraException;
			
			// Carries instance, server and technology parameters for the message.
			infraException = new InfraException (11239, "can not connect instance to PPS environment and another smartlink");
			infraException.setParameter ("instance-name", pDbInstance.getName());
			infraException.setParameter ("server-name", pDbInstance.getServer().getName());
			infraException.setParameter ("technology-code", pDbInstance.getTechnologyCode());
			throw infraException;
		}
	}
	
	/**
	 * Verify that the slices of all environments the instance is connected to are the same.<br>
	 *  
	 * @param pDbInstance
	 * @param pNewTiers
	 */
	private void setInstanceTiersCheckSlices (DbInstance pDbInstance, LinkedList<Tier> pNewTiers) throws PssInternalException
	{
		LinkedList<Integer> applicationsIds;
		int proxyId;
		
		applicationsIds = new LinkedList<Integer>();
		for (Tier tier : pNewTiers)
		{
			applicationsIds.add (Integer.valueOf (tier.getEnvironment().getId()));
		}
		proxyId = pDbInstance.getProxy().getId();
		// Throws when the environments chosen for this instance on this proxy do not all have the
		// same slice size.
		EnvironmentsSliceSizesCache.getInstance().checkAllEnvironmentsSame (proxyId, applicationsIds);
	}
	
	
	private void launchSync (int pProxyId) throws PssInternalException
	{
		SyncProxy.syncToProxyStandard (pProxyId);  
	}
	
	/**
	 * Inform application tiers to update the instance<br>
	 * @param pInstance
	 * @throws InfraException
	 */
	public static void inform (DbInstance pInstance) throws PssInternalException
	{
		InformerParameters informParameters;
		InformerRequestor informerRequestor;
		
		// Addressed to the infrastructure focal installation for the instance's technology and
		// proxy, with the instance id as a free parameter.
		informParameters = new InformerParameters (new ProductCodeInfrastructure().getCode(), 
													InstallationCode.FOCAL.getCode(),
													pInstance.getTechnologyCode().getCode(), 
													new Integer (pInstance.getProxy().getId()), 
													"ENVIRONMENT_SETTINGS");
		informParameters.addFreeParameter ("instance-id", pInstance.getTranslatedId());
		informerRequestor = new InformerRequestor();
		informerRequestor.addRequest (informParameters);
		informerRequestor.send ();
		// Pull tasks are refreshed for the proxy of the instance's server.
		new StsUpdatePullTasks ().update (pInstance.getServer().getProxy().getId());
	}
	
	
	/**
	 * Commit changes in setInstanceTiers, we should arrive here only if user did not
	 * cancel somewhere<br> 
	 * @param dbInstance
	 * @param newTiers
	 * @throws PssInternalException
	 */
	private void setInstanceTiersCommit (DbInstance dbInstance, LinkedList<Tier> newTiers) throws PssInternalException
	{
		DbAppTiers currentTiers;
		HashSet<Integer> newTiersIds;
		
		currentTiers = dbInstance.getAppTiers().getApptiers();
		newTiersIds = new HashSet<Integer>();
		for (Tier tier : newTiers)
		{
			DbAppTier dbAppTier;
			
			dbAppTier = tier.getDbAppTier (false);
			// Tiers the instance already uses keep their id. Others are committed first so the id
			// they get can be recorded, since the removal loop below keys on these ids.
			if (currentTiers.contains(dbAppTier))
			{
				newTiersIds.add (dbAppTier.getId());
			}
			else
			{
				tier.setInstanceTiersCommit (dbInstance);
				newTiersIds.add (tier.getId());
			}
		}
		// Removal runs after all additions, so the instance is never left with no tier link in
		// between. Links whose tier is absent from newTiersIds are removed without undo and
		// without the change hook.
		for (DbInstanceAppTier dbInstanceAppTier : dbInstance.getAppTiers())
		{
			if (! newTiersIds.contains (dbInstanceAppTier.getAppTier().getId()))
			{
				EntityInstanceTier entityInstanceTier;
				
				entityInstanceTier = new EntityInstanceTier (dbInstanceAppTier);
				entityInstanceTier.remove (/* undo */ false, /* executeChnageHook */ false);
			}
		}
		// Cleared after the link changes so role data for this proxy is rebuilt from the new
		// links.
		CacheManager.clearCache (/* lDeep */ false, /* notifyRealTimeServer */ true, dbInstance.getProxy().getId());
	}
	
	/**
	 * Verify that tiers that were managed by the instance can be unmanaged.<br>
	 * @param dbInstance
	 * @param oldTiers - old tiers collection
	 * @param newTiers - new tiers - the result of change
	 */
	private void setInstanceTiersCheckAllowed (DbInstance dbInstance, LinkedList<Tier> oldTiers, LinkedList<Tier> newTiers) throws PssInternalException
	{
		LinkedList<Tier> removedTiers;
		
		removedTiers = new LinkedList<Tier> ();
		removedTiers.addAll (oldTiers);
		// Relies on Tier.equals to match old and new tiers. Only tiers present before and absent
		// now are checked.
		removedTiers.removeAll (newTiers);
		for (Tier removedTier : removedTiers)
		{
			removedTier.verifyRemovalAllowed ();
		}
		
	}

	/**
	 * Shows a restart notification when the instance correlation change requires it.<br>
	 * <br>
	 * A notification is shown for:<br>
	 * PPS --> PPS, PPS --> SMT, PPS --> None, SMT --> PPS, None --> PPS<br>
	 * No notification is shown for SQL Server and SAP instances, nor for other transitions.<br>
	 * @param dbInstance
	 * @param oldTiers
	 * @param newTiers
	 * @throws InfraException
	 */
	private void setInstanceTiersCheckRestart(DbInstance dbInstance, LinkedList<Tier> oldTiers, LinkedList<Tier> newTiers, GuiApi guiApi) throws PssInternalException
	{
		String oldCorrelation;
		String newCorrelation;
		int code;
		
		oldCorrelation = getCorrelation (oldTiers);
		newCorrelation = getCorrelation (newTiers);
		code = getCorrelationMessage (oldCorrelation, newCorrelation, dbInstance.getTechnologyCode());
		if (code != RESOURCE_INSTANCE_NO_OPERATION) 
		{
		    UiButtons buttons;
		    NotifyRequest userRequest;
		    
		    buttons = new UiButtons();
		    buttons.add (ButtonType.OK);
		    userRequest = new NotifyRequestMessageNotification (buttons, new UiMessage (code));
		    // OK is the only button, so the call just waits for acknowledgement. The answer does
		    // not affect the flow.
		    guiApi.signalUserAction (userRequest, null).getButton();	
		}
	}
	
	/**
	 * For a certain valid configuration transition, provide restart warning<br>
	 * <br>
	 * If transition is valid but does not require restart, return 0 (meaning that no message is
	 * actually provided)<br>
	 * @param oldCorrelation
	 * @param newCorrelation
	 * @param tierTechnology
	 * @return
	 */
	public int getCorrelationMessage (String oldCorrelation, String newCorrelation, TechnologyCode tierTechnology)
	{
		// SQL Server and SAP are tested first, so they never get a notice whatever the transition.
		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals (tierTechnology) ||
			RegisteredProductSap.TECHNOLOGY_SAP.equals (tierTechnology))
		{
			return RESOURCE_INSTANCE_NO_OPERATION;
		}
		else if (oldCorrelation.equals (Correlation.PPS.toString()))
		{
			if (newCorrelation.equals (Correlation.PPS.toString()))
			{
				return RESOURCE_INSTANCE_TAC_TO_TAC;
			}
			else if (newCorrelation.equals (Correlation.SMT.toString()))
			{
				return RESOURCE_INSTANCE_TAC_TO_SMT;
			}
			else
			{
				return RESOURCE_INSTANCE_TAC_TO_NONE;
			}
		}
		else if (oldCorrelation.equals (Correlation.SMT.toString()))
		{
			if (newCorrelation.equals (Correlation.PPS.toString()))
			{
				return RESOURCE_INSTANCE_SMT_TO_TAC;
			}
			else if (newCorrelation.equals (Correlation.SMT.toString()))
			{
				return RESOURCE_INSTANCE_NO_OPERATION;
			}
			else
			{
				return RESOURCE_INSTANCE_NO_OPERATION;
			}
		}
		else if (newCorrelation.equals (Correlation.PPS.toString()))
		{
			return RESOURCE_INSTANCE_NONE_TO_TAC;
		}
		else
		{
			return RESOURCE_INSTANCE_NO_OPERATION;
		}
	}
	
	/**
	 * Check if change of tiers can be done for Cluster configuration. <br>
	 * If there is a problem, ask the user whether to continue<br>
	 * @param pDbInstance
	 * @return true if the change may proceed
	 */
	private boolean setInstanceTiersClusterChangeOk (DbInstance pDbInstance, GuiApi guiApi) throws PssInternalException
	{
		InfraException infraException;
		
		infraException = EntityInstanceTier.getClusterChangeError (pDbInstance, /* isImportFromTools */ false);
		// No cluster error means proceed without asking the user.
		if (null == infraException)
		{
			return true;
		}
		else
		{
			UiButtons buttons;
			NotifyRequest userRequest; 
			ButtonType buttonType; 
			
			buttons = new UiButtons();
			buttons.add (ButtonType.OK);
			buttons.add (ButtonType.CANCEL);
			userRequest = new NotifyRequestMessageNotification (buttons, infraException.getUiMessage());
			buttonType = guiApi.signalUserAction (userRequest, infraException).getButton();
			// Only OK lets the change proceed. Any other button returns false.
			if (buttonType.equals (ButtonType.OK))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	
	/**
	 * Correlation of set of tiers.<br>
	 * <br>
	 * The first tier that is SMT or TAC decides: SMT gives SMT, TAC gives PPS.
	 * If no tier is either, result is none<br>
	 * @param tiers
	 * @return correlation code 
	 * @throws InfraException
	 */
	private String getCorrelation(LinkedList<Tier> tiers) throws PssInternalException
	{
		// List order matters: the first tier that is SMT or TAC decides. For [plain, TAC, SMT] the
		// result is PPS, and for an empty list it is NONE.
		for (Tier tier : tiers)
		{
			if (tier.isSmartLinkDefinedSmt())
			{
				return Correlation.SMT.getCode();
			}
			else if (tier.isSmartLinkDefinedTac())
			{
				return Correlation.PPS.getCode();
			}
		}
		return Correlation.NONE.getCode();
	}
	
	
	/**
	 * Get all tiers to which certain instance is connected
	 * @param pInstance
	 * @return
	 * @throws InfraException
	 */
	private LinkedList<Tier> getInstanceTiers (DbInstance pInstance) throws PssInternalException
	{
		LinkedList<Tier> tiers;
		
		tiers = new LinkedList<Tier>();
		for (Application application : m_applications.values())
		{
			Tier tier;
			
			tier = application.getInstanceTier (pInstance);
			if (null != tier)
			{
				tiers.add (tier);
			}
		}
		return tiers;
	}
	
	
	/**
	 * Get new set of tiers from the client message
	 * @param pInstance
	 * @param data
	 * @return
	 * @throws InfraException
	 */
	private LinkedList<Tier> getNewInstanceTiers (DbInstance pInstance, Element data, Tier existing) throws PssInternalException
	{
		LinkedList<Tier> tiers;
		
		tiers = new LinkedList<Tier>();
		// The client message must hold a rowset child with one element per environment.
		for (Object object : data.getChild ("rowset").getChildren())
		{
			Element environmentXml;
			String checked;
			
			environmentXml = (Element) object;
			checked = environmentXml.getChildText ("APPTIER_INCLUDING_INSTANCE");
			// Rows without APPTIER_INCLUDING_INSTANCE, or with any value other than "true"
			// ignoring case, are left out of the new tier list.
			if (checked != null)
			{
				if (checked.equalsIgnoreCase ("true"))
				{
					Application application;
					
					application = m_applications.get (Integer.valueOf (Application.getId (environmentXml)));
					tiers.add (application.getNewInstanceTier (pInstance, environmentXml, existing));
				}
			}
		}
		return tiers;
	}
	
	
	/**
	 * Get appropriate environment<br>
	 * @param environmentId
	 * @param mandatory
	 * @return Requested environment, or null if environment not found and not mandatory
	 * @throws InfraException
	 */
	public Application getEnvironment (int environmentId, boolean mandatory) throws PssInternalException
	{
		Application result;
		
		result = m_applications.get (Integer.valueOf (environmentId));
		// When not mandatory a missing id yields null. When mandatory the message lists all loaded
		// ids.
		if (mandatory)
		{
			if (null == result)
			{
				EnhancedSet<Integer> existinggIds;
				
				existinggIds = new EnhancedSet<Integer>(m_applications.keySet());
				throw new InfraException (/* lowerException */ null, "cannot locate environment id " + environmentId + ", existing environments are " + existinggIds.toNiceString());
			}
		}
		return result;
	}
	
	
	/**
	 * Get environment by name or null if not found<br>
	 * @param environmentName
	 * @return
	 */
	private Application getByName (String environmentName) throws PssInternalException
	{
		// Linear scan. If names repeat, which match is returned follows HashMap iteration order.
		for (Application application : m_applications.values())
		{
			if (application.getName().equals (environmentName))
			{
				return application;
			}
		}
		return null;
	}

	
	/**
	 * Update instance application tier<br>
	 * @param instance
	 * @param connect - true=connect, false=disconnect
	 * @param environmentName - environment name
	 * @param tierName - tier name
	 * @param tierFrontEnd - is a front end?
	 * @param tierApplication - Application type
	 * @param force - for disconnect, force remove even if instance is used by roles, for connect
	 *   ignore the existent type
	 * @param guiApi - call back for API
	 * @param syncAndInform - do we need to sync and inform the application server?
	 * @throws InfraException
	 */
	public void updateInstanceTier (DbInstance instance, boolean connect, String environmentName, String tierName, Boolean tierFrontEnd, String tierApplication, boolean force, GuiApi guiApi, boolean syncAndInform) throws PssInternalException
	{
		Application environment;
		
		environment = getByName (environmentName);
		if (environment == null)
		{
			// Disconnecting from an unknown environment is an error with number 11127.
			if (! connect)
			{
				InfraException infraException;
				
				infraException = new InfraException (/* lowerException */ null, "environment not found");
				infraException.setErrorNumber (11127);
				throw infraException;
			}
			// Only connect may create a missing environment, which is placed on the instance's
			// proxy. It is not put into m_applications, so getByName on this object still does not
			// find it.
			environment = new Application (environmentName, instance.getProxy(), m_language);
			environment.add();
		}
		environment.updateInstanceTier (instance, connect, tierName, tierFrontEnd, tierApplication, force, guiApi, syncAndInform);
	}


	/**
	 * @return the instances associated with the loaded environments<br>
	 */
	public List<I3Instance> getInstances ()
	{
		return m_instances;
	}
	
	/**
	 * Generate XML that contains all the info
	 * @return
	 * @throws PssInternalException
	 */
	public Element toXml () throws PssInternalException
	{
		DynamicBufferPrintStream out;
		
		out = new DynamicBufferPrintStream ();
		// No request element is given, so the standard full listing is produced, and the root
		// element is dropped from the XML.
		printStandard (null, out.getPrint());
		return out.toXml (/* includeRootElement */ false);
	}
		
	
	@Override
	public String toString()
	{
		EnhancedList<Application> enhancedList;
		
		enhancedList = new EnhancedList<Application>();
		enhancedList.addAll (m_applications.values());
		return enhancedList.toNiceString ("\n");
	}
	
}
