/*
 * Builds lists of proxies filtered by a user's permissions. Proxies come from DbProxies, limited
 * to one product when a product code was given, and loadProxies appends a dummy 'All' entry with
 * id -1. The permission checks treat id -1 as a separate case, testing the all-proxies or
 * any-resource permission instead of a per-proxy one. getProxies(Permission) and its view and
 * execute wrappers load every proxy without the dummy entry and check the I3Technology permission
 * on each one.
 */
package com.sydalia.infra.main.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

public class ProxiesCore
{
	public final static String IS_PRIMARY_PROXY = "IS_PRIMARY_PROXY";
	private String m_userId;
	private UiLanguage m_language;
	private ProductCode m_productCode;

	/**
	 * The single-argument constructor leaves language and product null, so loadProxies then loads
	 * every product and the 'All' text is looked up with a null language.
	 */
	public ProxiesCore(String userId, UiLanguage language, ProductCode productCode)
	{
		this(userId);
		m_productCode = productCode;
		m_language = language;
	}
	
	public ProxiesCore(String userId)
	{
		m_userId = userId;
	}

	/**
	 * Returns the proxies the user may execute on: each loaded proxy, the 'All' entry included, is
	 * kept when checkProxyPermissions passes, which for id -1 means the all-proxies execute
	 * permission.
	 */
	public DbProxies getProxies() throws PssInternalException
	{
		// get all the proxies
		DbProxies allProxies = loadProxies();
		
		// check permission for specific proxy and user
		DbProxies proxiesAfterPermissionsCheck = new DbProxies();
		for ( DbProxy dbProxy : allProxies )
		{
			boolean shouldAddToProxyList = checkProxyPermissions(dbProxy.getId());
			if ( shouldAddToProxyList )
			{
				proxiesAfterPermissionsCheck.add(dbProxy);
			}
		}
		return proxiesAfterPermissionsCheck;
	}
	
	public DbProxies getViewAnyResourceProxies() throws PssInternalException
	{
		// get all the proxies
		DbProxies allProxies = loadProxies();
		
		// check permission for specific proxy and user
		DbProxies proxiesAfterPermissionsCheck = new DbProxies();
		for ( DbProxy dbProxy : allProxies )
		{
			// The user is loaded again for each proxy; the -1 'All' entry needs the any-resource
			// view permission, every other proxy the any-resource view permission on that proxy.
			User user = User.loadById(getUserId());
			if ( dbProxy.getId() != -1 )
			{
				if ( user.hasPermissionOnAnyResourceSpecificProxy(UserPermissionsManager.ADMINISTRATE_VIEW, dbProxy.getId()) )
				{
					proxiesAfterPermissionsCheck.add(dbProxy);
				}
			}
			else 
			{
				if ( user.hasPermissionOnAnyResource(UserPermissionsManager.ADMINISTRATE_VIEW) )
				{
					proxiesAfterPermissionsCheck.add(dbProxy);
				}
			}
		}
		return proxiesAfterPermissionsCheck;
	}

	public DbProxies getViewProxies() throws PssInternalException
	{
		return getProxies(UserPermissionsManager.ADMINISTRATE_VIEW);
	}

	public DbProxies getExecuteProxies() throws PssInternalException
	{
		return getProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE);
	}
	
	/**
	 * Unlike getProxies(), this ignores the product code and adds no 'All' entry, so the result
	 * holds only real proxies on which the user has the given I3Technology permission.
	 */
	public DbProxies getProxies(Permission permission) throws PssInternalException
	{
		// get all the proxies
		boolean allProxies = true;
		DbProxies allProxiesList = DbProxies.loadAll(allProxies);
		
		// check permission for specific proxy and user
		DbProxies proxiesAfterPermissionsCheck = new DbProxies();
		User user = User.loadById(getUserId());
		for ( DbProxy dbProxy : allProxiesList )
		{
			boolean shouldAddToProxyList = user.hasPermissionOnI3TechnologySpecificProxy(permission, dbProxy.getId());
			if ( shouldAddToProxyList )
			{
				proxiesAfterPermissionsCheck.add(dbProxy);
			}
		}
		return proxiesAfterPermissionsCheck;
	}

	/**
	 * Picks the product's proxies when a product code was set and all proxies otherwise, then
	 * appends the dummy 'All' entry last; both loaders get true here.
	 */
	protected DbProxies loadProxies() throws PssInternalException
	{
		// get all the proxies
		boolean allProxies = true;
		
		DbProxies proxies;

		if ( m_productCode != null )
		{
			proxies = DbProxies.loadByProduct(m_productCode, allProxies);	
		}
		else
		{
			proxies = DbProxies.loadAll(allProxies);	
		}
		
		// set the 'ALL' proxy
		DbProxy proxyAll = new DbProxy(-1,false);
		proxyAll.setDummyObject(true);
		proxyAll.setAlias(Code.ALL.getResourceTextSafe(getLanguage()));
		proxyAll.setFullName(Code.ALL.getResourceTextSafe(getLanguage()));
		proxyAll.setUrl("");
		proxies.add(proxyAll);
		return proxies;
	}
	
	/**
	 * Checks the execute permission on the given proxy, or on all proxies when the id is the -1
	 * 'All' marker.
	 */
	protected boolean checkProxyPermissions(int proxyId) throws PssInternalException
	{
		boolean hasPermissions = false;
		User user = User.loadById(getUserId());
		if ( proxyId != -1 )
		{
			hasPermissions = user.hasPermissionOnI3TechnologySpecificProxy(UserPermissionsManager.ADMINISTRATE_EXECUTE, proxyId);
		}
		else
		{
			// special 'All' proxy
			hasPermissions = user.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE);
		}
		return hasPermissions;
	}

	protected String getUserId()
	{
		return m_userId;
	}

	public UiLanguage getLanguage()
	{
		return m_language;
	}
	
	/**
	 * Returns "T" when the proxy's id equals that of the proxy of
	 * RegisteredProductInfrastructure.TYPE_MAIN, else "F", as a string flag instead of a boolean.
	 */
	public static String isPrimary(DbProxy proxy) throws PssInternalException
	{
		if ( proxy.getId() == RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() )
		{
			return "T";
		}
		return "F";
	}
}
