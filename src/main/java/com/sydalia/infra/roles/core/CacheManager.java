/*
 * Coordinates clearing and reloading of the roles, users, permissions and site-map caches, and
 * spreads cache clears to proxies. clearCache empties the local caches and then starts a
 * CacheManagerLoadWorker thread, which calls loadCache to rebuild them. On the main thread of the
 * main JVM it also starts a CacheManagerSyncAndClearProxyWorker, which syncs and then calls
 * clearCacheInProxies. Both clearCache and loadCache return at once while an LDAP sync is running.
 * The siteMap methods strip permissions tied to a deleted environment or apptier, then update
 * Users.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.infraRequest.LoginMap;
import com.sydalia.infra.login.ldap.LdapToI3SyncService;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesHandler;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.sitemap.core.EnvironmentsSliceSizesCache;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourcesDelegation;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.requestors.RolesRequestor;

import org.jdom.Document;
import org.jdom.Element;

public class CacheManager
{
	private static Logger m_logger = RolesLogger.getLogger();
	
	/**
	 * Entry point for a cache refresh. When runOnlyForProxies is true, the local clear and reload
	 * are skipped, so only the proxy worker can run. runSync and proxyId pass straight to that
	 * worker, and a null proxyId selects all proxies there. Failures are logged and never thrown.
	 */
	public static void clearCache(boolean runOnlyForProxies, boolean runSync, Integer proxyId)
	{
		if(LdapToI3SyncService.getInstance().isSyncing())
		{
			m_logger.fine("Cache manager is disabled in middle of LDAP sync...");
			return;
		}
		
		try
		{			
			if(MainThread.isMainJvm() && MainThread.isMainThread())  // runs only on the main thread of the main jvm
			{
				// The worker runs on its own thread, so the proxy sync does not block the caller.
				// The main-thread flag passed in is always true at this point, because the check
				// above has just passed.
				CacheManagerSyncAndClearProxyWorker worker = 
						new CacheManagerSyncAndClearProxyWorker(MainThread.isMainThread(), runSync, proxyId);
				
				worker.start();
			}
			
			if(!runOnlyForProxies)
			{
				m_logger.fine("starting roles mechanism refresh...");
				
				// Clearing runs on the calling thread and finishes before the load worker starts,
				// so this call's reload never overlaps its own clearing.
				ResourcesFactory.clearCache();
				ResourcesDelegation.clearCache();
				Roles.clearCache();
				Users.clearCache();
				PermissionTypes.clearCache();
				PermissionOperations.clearCache();
				StartPointRoot.clearCache();   
				LoginMap.clearCache();
				SmartLinkCache.clearCache();
				EnvironmentsSliceSizesCache.clearCache();
				
				m_logger.fine("roles mechanism refresh done.");
				
				// the cache is reloaded in a separate thread
				CacheManagerLoadWorker worker = new CacheManagerLoadWorker(MainThread.isMainThread());
				worker.start();
			}
		}
		catch(PssInternalException e)
		{
			m_logger.log(Level.WARNING, "1002300", "failed to refresh roles mechanism cache.", null, e);
		}	
	}
	
	/**
	 * Clears and reloads this process's caches without a sync to the proxies.
	 */
	public static void clearLocalCache()
	{
		clearCache(false, false, null);
	}

	/**
	 * Reloads in a fixed order: permission types and operations, then resource delegation and
	 * resources, then roles and the login map. Users, StartPointRoot, SmartLinkCache and
	 * EnvironmentsSliceSizesCache are emptied by clearCache but are not reloaded here.
	 */
	protected static void loadCache()
	{
		if(LdapToI3SyncService.getInstance().isSyncing())
		{
			m_logger.fine("Cache manager is disabled in middle of LDAP sync...");
			return;
		}
		
		try
		{
			PermissionTypes.load();
			PermissionOperations.load();
			ResourcesDelegation.load();
			ResourcesFactory.load();
			Roles.load();
			LoginMap.load();
		}
		catch(PssInternalException e)
		{
			m_logger.log(Level.WARNING, "1002300", "failed to load roles mechanism cache.", null, e);
		}	
	}
	
	/**
	 * Sends an empty clear-cache request for the roles service through the proxy dispatcher. With
	 * a proxyId it goes to that one proxy; otherwise it goes through the overload that takes no
	 * proxy id. Any exception raised in the body is logged, not thrown, despite the throws clause.
	 */
	public static void clearCacheInProxies(Integer proxyId)throws PssInternalException
	{
		try
		{				
			ClientRequestorParameters clientRequestorParameters = new ClientRequestorParameters(
					RolesHandler.SERVICE_ID, 
					"clear-cache", 
					new ProductCodeInfrastructure(),
					new InstallationCodeFocal(),
					3600000);
			ProxyRequestMessage proxyRequestMessage = new ProxyRequestMessage(
					clientRequestorParameters, 
					new Document(new Element(RolesRequestor.REQUEST_DATA)));
			
			if(proxyId != null)
			{
				RequestDispatcher.sendAndReceive(proxyId, proxyRequestMessage);
			}
			else
			{
				RequestDispatcher.sendAndReceive(proxyRequestMessage, false);
			}
		} 
		catch (Exception e)
		{
			m_logger.warning("1002300", e);
		}
	}

	/**
	 * Asks the /main endpoint to run clear-cache on the roles service with an empty request-data
	 * element. Failures are logged and swallowed.
	 */
	public static void sendToMain()
	{
		try
		{
			Requestor requestor = new Requestor(RolesHandler.SERVICE_ID, "/main");
			requestor.addRequest("clear-cache", new Element(RolesRequestor.REQUEST_DATA));
			requestor.sendRequests();
		}
		catch(Exception e)
		{
			m_logger.warning("1002300", e);
		}		
	}
	
	public static void siteMapEnvironmentDeleted(String environmentName) throws PssInternalException
	{
		siteMapEnvironmentDeleted(environmentName, true);
	}
	
	public static void siteMapEnvironmentDeletedNoRefresh(String environmentName) throws PssInternalException
	{
		siteMapEnvironmentDeleted(environmentName, false);
	}
	
	/**
	 * Roles drops the environment's permissions first, and then Users is told. refreshCache
	 * chooses between environmentWasDeleted and environmentWasDeletedNoRefresh.
	 */
	private static void siteMapEnvironmentDeleted(String environmentName, boolean refreshCache) throws PssInternalException
	{
		Roles.getInstance().removeEnvironmentRelatedPermissions(environmentName);
		if(refreshCache)
			Users.getInstance().environmentWasDeleted(environmentName);
		else
			Users.getInstance().environmentWasDeletedNoRefresh(environmentName);
	}
	
	public static void siteMapApptierDeleted(String apptierId, int apptierEnvironmentId) throws PssInternalException
	{
		siteMapApptierDeleted(apptierId, apptierEnvironmentId, true);
	}
	
	public static void siteMapApptierDeletedNoRefresh(String apptierId, int apptierEnvironmentId) throws PssInternalException
	{
		siteMapApptierDeleted(apptierId, apptierEnvironmentId, false);
	}
	
	/**
	 * Same order for an apptier: Roles removes its permissions by id string, then Users marks the
	 * environment id dirty, refreshing or not according to refreshCache.
	 */
	private static void siteMapApptierDeleted(String apptierId, int apptierEnvironmentId, boolean refreshCache) throws PssInternalException
	{
		Roles.getInstance().removeApptierRelatedPermissions(apptierId);
		if(refreshCache)
			Users.getInstance().setDirty(apptierEnvironmentId);
		else
			Users.getInstance().setDirtyNoRefresh(apptierEnvironmentId);
	}
	
	/**
	 * Integer overload: apptier 42 becomes "42" and always takes the refreshing path.
	 */
	public static void siteMapApptierDeleted(int apptierId, int apptierEnvironmentId) throws PssInternalException 
	{
		siteMapApptierDeleted(Integer.toString(apptierId), apptierEnvironmentId);
	}
}
