/*
 * Keeps an in-memory cache of roles and applies role creation, update and deletion to both the
 * database and that cache. Two singletons exist, one for the main thread and one for every other
 * thread, and each is filled on creation from all stored role-permission rows. addNewRole,
 * updateRole and deleteRole first call verifyPermision on the caller, then run name, delegation
 * and scope checks, and only then persist through Role and update the RolesList. Role lookups try
 * the cache first and load misses from the database into it. Permission contexts are deleted or
 * renamed directly in the database through named queries in in_roles.xml, without touching cached
 * roles.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRoles;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Roles
{
	// /////////////////////////////////////////////////////////////////////////
	// Static
	// /////////////////////////////////////////////////////////////////////////

	private static volatile Roles m_instanceMain = null;
	/**
	 * Instance handed to any thread for which MainThread.isMainThread() is false; m_instanceMain
	 * serves the main thread, so each kind of thread loads and mutates its own separate cache.
	 */
	private static volatile Roles m_instanceProxy = null;
	
	public static final String ROLES_REGISTRY_ROOT = "/registry/products/infrastructure/roles/";
	/**
	 * Settings root under which verifyOkToDelete reads the ignore-last-role-on-delete flag.
	 */
	public static final String ROLES_SETTINGS_ROOT = ROLES_REGISTRY_ROOT + "settings/";
	public static final String SELECTED_ROLES_TAG = "selected-roles";

	/**
	 * function getInstance summery: used as factory for Roles instances
	 * 
	 * throws PssInternalException
	 */
	public static synchronized Roles getInstance() throws PssInternalException
	{
		// The singleton is picked by the calling thread's kind and created lazily under the class
		// lock, so the first call per kind pays for the constructor's full database load.
		if (MainThread.isMainThread())
		{
			if (m_instanceMain == null)
			{
				m_instanceMain = new Roles();
			}

			return m_instanceMain;
		}
		else
		{

			if (m_instanceProxy == null)
				m_instanceProxy = new Roles();
			return m_instanceProxy;
		}
	}

	/**
	 * Drops only the instance for the caller's thread kind; the next getInstance from that kind
	 * builds a new Roles and reloads every role, while references callers already hold keep
	 * pointing at the old object.
	 */
	public static synchronized void clearCache() throws PssInternalException
	{
		if (MainThread.isMainThread())
		{
			if (m_instanceMain != null)
			{
				synchronized (m_instanceMain)
				{
					m_instanceMain = null;
				}
			}
		}
		else
		{
			if (m_instanceProxy != null)
			{
				synchronized (m_instanceProxy)
				{
					m_instanceProxy = null;
				}
			}
		}
	}

	/**
	 * Only forces creation of the instance for the current thread kind.
	 */
	public static void load() throws PssInternalException
	{
		getInstance();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////////////////

	private RolesList m_roles = null;

	// /////////////////////////////////////////////////////////////////////////
	// Constructor and init.
	// /////////////////////////////////////////////////////////////////////////

	private Roles() throws PssInternalException
	{
		// Each row is folded in by RolesList.addToList(DbRolePermission), which creates the Role
		// on its first row and appends the permission on later rows; a role with no permission
		// rows is therefore absent until getRoleById or getRoleByName loads it.
		m_roles = new RolesList();
		Iterator<DbRolePermission> iter = DbRolesPermissions.loadAll().getList().iterator();
		while (iter.hasNext())
			m_roles.addToList(iter.next());
	}

	// /////////////////////////////////////////////////////////////////////////
	// Functions
	// /////////////////////////////////////////////////////////////////////////

	// Removes the stored permissions whose context refers to the given
	// environment.
	public void removeEnvironmentRelatedPermissions(String environmentName) throws PssInternalException
	{
		// The context is matched as a dot-delimited segment, e.g. environment PROD gives ".PROD.";
		// the matching itself happens in the deleteContextRelatedPermissions query.
		String specificContext = "." + environmentName + ".";
		removeContextRelatedPermissions(specificContext);
	}

	// same as removeEnvironmentRelatedPermission but for technology.
	public void removeTechnologyRelatedPermissions(String technologyCode) throws PssInternalException
	{
		String specificContext = "." + technologyCode + ".";
		removeContextRelatedPermissions(specificContext);
	}

	public void removeApptierRelatedPermissions(String apptierId) throws PssInternalException
	{
		String specificContext = "." + apptierId + ".";
		removeContextRelatedPermissions(specificContext);

	}

	/**
	 * Deletes in the database only; m_roles is not touched, so cached Role objects keep their
	 * permission sets until clearCache leads to a rebuild.
	 */
	private void removeContextRelatedPermissions(String specificContext) throws PssInternalException
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("specific-context", specificContext);
		InfraException error;

		try
		{
			I3DbQuery.runAndCheck("deleteContextRelatedPermissions", "in_roles.xml", params);
		}
		catch (PssInternalException e)
		{
			// Any query failure is rethrown as an InfraException with a context-specific message,
			// keeping the original as its cause.
			error = new InfraException(e, "failed deleting context related permissions");
			throw error;
		}

	}

	/**
	 * Convenience overload that always clears the cache after adding.
	 */
	public void addNewRole(String roleName, String roleScope, List<Permission> theList, List<Resource<?>> theResourceList, List<DbProxy> theProxyList, User theUser) throws PssInternalException
	{
		this.addNewRole(roleName, roleScope, theList, theResourceList, theProxyList, theUser, true);
	}

	/**
	 * Every check runs before theRole.add(), so a thrown check stops before the role is persisted
	 * or put into m_roles. Delegation is checked twice: on the permission set alone and again on
	 * the assembled role.
	 */
	public void addNewRole(String roleName, String roleScope, List<Permission> theList, List<Resource<?>> theResourceList, List<DbProxy> theProxyList, User theUser, boolean doCacheClear)
			throws PssInternalException
	{
		verifyPermision(theUser);
		verifyNotExistByName(roleName);
		DbField.isValidDbTextField(roleName, true, false, Users.getValidChars());
		PermissionsSet thePermissionSet = new PermissionsSet(theList, theResourceList, theProxyList);
		thePermissionSet.verifyDelegation(theUser);

		verifyValidEnvironment(roleScope, theResourceList);

		verifyValidInstances(roleScope, theResourceList);

		// Turns the scope string into its ResourceType; the two checks above compare the raw
		// string against ENVIRONMENT and INSTANCE ignoring case.
		ResourceType theScopeType = ResourcesFactory.produce(roleScope);

		Role theRole = new Role(roleName, theScopeType, thePermissionSet);
		theRole.verifyDelegation(theUser);
		theRole.add();
		m_roles.addToList(theRole);
		// Passing false lets a caller add several roles and clear the cache once at the end.
		if (doCacheClear == true)
			CacheManager.clearCache(false, true, null);
	}

	/**
	 * Checks against every role in the database, not the cache, ignoring case, so Admin clashes
	 * with an existing ADMIN and raises error 17835. A null name skips the check.
	 */
	private void verifyNotExistByName(String roleName) throws PssInternalException
	{

		if (roleName == null)
			return;

		DbRoles dbRoles = DbRoles.loadAll();

		Iterator<DbRole> iter = dbRoles.getList().iterator();

		while (iter.hasNext())
		{
			DbRole tempRole = iter.next();
			if (tempRole.getName().equalsIgnoreCase(roleName))
			{
				InfraException thisError = new InfraException(17835, "role name already exist");
				thisError.setParameter("role-name", roleName);
				throw thisError;
			}
		}
	}

	/**
	 * The value passed as roleId is looked up as a role name and must exist. roleNewName is not
	 * nulled here; a name equal to the current one, ignoring case, skips the uniqueness check.
	 */
	public void updateRole(String roleId, String roleNewName, String roleScope, List<Permission> theList, List<Resource<?>> theResourceList, List<DbProxy> theProxyList, User theUser, boolean doCacheClear)
			throws PssInternalException
	{
		updateRole(getRoleByName(roleId, true), roleNewName, roleScope, theList, theResourceList, theProxyList, theUser, doCacheClear);
	}

	private void updateRole(Role theRole, String roleNewName, String roleScope, List<Permission> theList, List<Resource<?>> theResourceList, List<DbProxy> theProxyList, User theUser, boolean doCacheClear)
			throws PssInternalException
	{
		verifyPermision(theUser);
		// With a null roleNewName, equalsIgnoreCase returns false, so verifyNotExistByName(null)
		// runs and returns at once.
		if (!theRole.getName().equalsIgnoreCase(roleNewName))
			verifyNotExistByName(roleNewName);
		theRole.verifyOparationAllowed();
		theRole.verifyDelegation(theUser);

		// roleName verification
		if (roleNewName != null && DbField.isValidDbTextField(roleNewName, true, false, Users.getValidChars()))
			theRole.setName(roleNewName);

		// roleScope verification
		boolean scopeUpdated = false;
		// A null scope keeps the role's current type name so the checks below still apply to it; a
		// given scope is normalised through ResourcesFactory, and scopeUpdated records whether the
		// type actually changes.
		if (roleScope == null)
			roleScope = theRole.getResourceType().getName();
		else
		{
			roleScope = (ResourcesFactory.produce(roleScope)).getName();
			if (!theRole.isScopeEquals(roleScope))
				scopeUpdated = true;
		}

		// The checks use the effective scope, so an unchanged ENVIRONMENT or INSTANCE role still
		// has its new resource list validated.
		verifyValidEnvironment(roleScope, theResourceList);

		verifyValidInstances(roleScope, theResourceList);

		// PermissionSet verification
		PermissionsSet thePermissionSet = new PermissionsSet(theList, theResourceList, theProxyList);
		thePermissionSet.verifyDelegation(theUser);

		// The resource type is replaced only when the scope differs from the current one.
		if (scopeUpdated == true)
			theRole.setResourceType(ResourcesFactory.produce(roleScope));

		// The permission set is replaced as a whole, and delegation is checked on the finished
		// role before update() persists it.
		theRole.setPermissions(thePermissionSet);
		theRole.verifyDelegation(theUser);
		theRole.update();
		// Instead of clearing the cache here as addNewRole does, doCacheClear is handed to Users
		// along with the changed role.
		Users.getInstance().setDirtyPermissionChanged(theRole, doCacheClear);
	}

	private void verifyValidEnvironment(String roleScope, List<Resource<?>> theResourceList) throws PssInternalException
	{
		// Applies only when the scope is ENVIRONMENT, ignoring case; non-environment resources in
		// the list are skipped, and the first environment name that fails the check throws error
		// 17882.
		if (!roleScope.equalsIgnoreCase("ENVIRONMENT"))
			return;

		for (Resource<?> resource : theResourceList)
		{
			if (resource instanceof ResourceEnvironment)
			{
				String environmentName = ((ResourceEnvironment) resource).getEnvironmentName();
				if (!EntityEnvironment.isValidUpgradedEnvironmentName(environmentName))
				{
					InfraException e = new InfraException(null, "cannot define role on the selected environment");
					e.setErrorNumber(17882);
					e.setParameter("environment-name", environmentName);
					throw e;
				}
			}
		}

	}

	// for cluster's instances
	private void verifyValidInstances(String roleScope, List<Resource<?>> theResourceList) throws PssInternalException
	{
		// Applies only to INSTANCE scope. Offending instances are collected before throwing, so
		// the message names all of them. An instance counts when its technology is web or J2EE and
		// it has a cluster whose type is not STANDALONE. Each adds one "(name = ..., server = ...,
		// technology = ...)" line, so two clustered web instances give two lines in the instances
		// parameter of error 17894. An empty string means none were found.
		if (!roleScope.equalsIgnoreCase("INSTANCE"))
			return;

		String instances = "";
		for (Resource<?> resource : theResourceList)
		{
			if (resource instanceof ResourceInstance)
			{
				DbInstance instance = ((ResourceInstance) resource).getActualResource();
				String instanceTechnologyCode = instance.getTechnology().getCode();
				if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(instanceTechnologyCode) || RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(instanceTechnologyCode))
				{
					DbCluster cluster = instance.getCluster();
					if (cluster != null && !ClusterType.STANDALONE.equals(cluster.getType()))
					{
						instances += "(name = " + instance.getName() + ", server = " + instance.getServer().getName() + ", technology = "
								+ RegisteredProducts.getInstance().produceTechnology(instance.getTechnology().getCode()).getResourceTextSafe() + ")\n";
					}
				}
			}
		}
		if (instances.equals(""))
			return;

		InfraException e = new InfraException(null, "cannot define role on the selected instances, instances are part of a cluster");
		e.setErrorNumber(17894);
		e.setParameter("instances", instances);
		throw e;

	}

	/**
	 * This overload looks the role up by id, unlike the by-name overload above. A new name exactly
	 * equal to the current one, case included, is nulled so the name is not set again. The cache
	 * is always cleared.
	 */
	public void updateRole(String roleId, String roleNewName, String roleScope, List<Permission> theList, List<Resource<?>> theResourceList, List<DbProxy> theProxyList, User theUser)
			throws PssInternalException
	{
		Role theRole = getRoleById(roleId, true);
		if (theRole.getName().equals(roleNewName))
			roleNewName = null;

		updateRole(theRole, roleNewName, roleScope, theList, theResourceList, theProxyList, theUser, true);
	}

	public void deleteRole(int roleId, User theUser) throws PssInternalException
	{
		// The lookup is not mandatory; a null role makes the private deleteRole return right after
		// the permission check.
		Role theRole = getRoleById(Integer.toString(roleId), false);
		deleteRole(theRole, theUser, true);
	}

	/**
	 * Defaults to clearing the cache.
	 */
	public void deleteRole(String roleName, User theUser) throws PssInternalException
	{
		deleteRole(roleName, theUser, true);
	}

	public void deleteRole(String roleName, User theUser, boolean doCacheClear) throws PssInternalException
	{
		Role theRole = getRoleByName(roleName, true);
		deleteRole(theRole, theUser, doCacheClear);
	}

	/**
	 * Checks run in order: caller permission, whether the operation is allowed, delegation, then
	 * the last-role rule. User links are removed before the role leaves the cache and the
	 * database.
	 */
	private void deleteRole(Role theRole, User theUser, boolean doCacheClear) throws PssInternalException
	{
		verifyPermision(theUser);

		// if null verify exept
		if (theRole == null)
			return;

		theRole.verifyOparationAllowed();
		theRole.verifyDelegation(theUser);
		verifyOkToDelete(theRole);
		Users.getInstance().deleteRoleUsersConnection(theRole, doCacheClear);
		m_roles.removeFromList(theRole);
		theRole.delete();
	}

	/**
	 * Deletes every role left with no permission, with its user links; roles that may not be
	 * deleted are kept.
	 */
	public void deleteEmptyRoles(boolean doCacheClear) throws PssInternalException
	{
		// Iterates over a copy so roles can be removed from m_roles inside the loop. Only cached
		// roles are seen, and apart from canBeDeleted none of deleteRole's checks run here.
		for (Role theRole : new LinkedList<Role>(m_roles.getList()))
		{
			if (theRole.getPermissions().isEmpty() && theRole.canBeDeleted())
			{
				Users.getInstance().deleteRoleUsersConnection(theRole, doCacheClear);
				m_roles.removeFromList(theRole);
				theRole.delete();
			}
		}
	}

	private void verifyOkToDelete(Role theRole) throws PssInternalException
	{
		// Boolean.parseBoolean is true only for "true", ignoring case, so a missing or other value
		// keeps the last-role check on.
		String ignoreLstRoleOnDelete = QuickRegistry.getValue(ROLES_SETTINGS_ROOT + "ignore-last-role-on-delete");
		if (Boolean.parseBoolean(ignoreLstRoleOnDelete))
			return;

		// Refuses when removing this role would leave any user with no role.
		if (Users.getInstance().isLastRoleForAnyUser(theRole))
		{
			throw new InfraException(null, "cannot delete this role. deleting this role will leave one or more users without assigned roles");
		}
	}

	/**
	 * The cache is searched by key, so roleId must match Role.getKey(); on a miss the role is
	 * loaded by id, with mandatory passed on to DbRole.loadById, and cached.
	 */
	public Role getRoleById(String roleId, boolean mandatory) throws PssInternalException
	{
		Role theRole = m_roles.getById(roleId);
		if (theRole != null)
			return theRole;
		else
		{
			DbRole theDbRole = DbRole.loadById(roleId, mandatory);
			if (theDbRole != null)
			{
				theRole = new Role(theDbRole);
				m_roles.addToList(theRole);
			}
			return theRole;
		}
	}

	/**
	 * Scans the cache with Role.isName, then loads by name without mandatory so that this method
	 * raises error 17845 itself when mandatory is true, or returns null otherwise. A loaded role
	 * is added to the cache.
	 */
	public Role getRoleByName(String roleName, boolean mandatory) throws PssInternalException
	{
		Iterator<Role> roles = m_roles.getList().iterator();

		while (roles.hasNext())
		{
			Role nextRole = roles.next();
			if (nextRole.isName(roleName))
				return nextRole;
		}
		DbRole theDbRole = DbRole.loadByName(roleName, false);

		if (theDbRole != null)
		{
			Role theRole = new Role(theDbRole);
			m_roles.addToList(theRole);
			return theRole;
		}
		else if (mandatory == false)
			return null;

		InfraException theException = new InfraException(17845, "role does not exist");
		theException.setParameter("role-name", roleName);
		throw theException;
	}

	/**
	 * Lists the name of every resource type except proxy types; static, so it needs no loaded
	 * instance.
	 */
	public static LinkedList<String> getScopes() throws PssInternalException
	{
		LinkedList<ResourceType> allResourcesTypes = ResourcesFactory.getAllResourceTypes();
		LinkedList<String> retList = new LinkedList<String>();

		for (ResourceType theResourceType : allResourcesTypes)
		{
			if (theResourceType instanceof ResourceTypeProxy)
				continue;

			retList.add(theResourceType.getName());
		}

		return retList;
	}

	/**
	 * Reads the cache only, with no database fallback, unlike getRoleById.
	 */
	public Role getById(String theStr)
	{
		return m_roles.getById(theStr);
	}

	public LinkedList<Role> getList()
	{
		// RolesList.getList builds a new list on each call, so changing the result does not change
		// the cache.
		return m_roles.getList();
	}

	public void addToList(Role theRole)
	{
		// Replaces any cached role that has the same key.
		m_roles.addToList(theRole);
	}

	/**
	 * Both environment context keys carry the same proxy context, and only the environment name
	 * differs. proxyId is dereferenced, so it must not be null. Cached roles are not updated.
	 */
	public void updateEnvironmentNameInPermissions(String oldEnvName, String newEnvName, Integer proxyId) throws PssInternalException
	{
		PermissionResourceContext oldContext = PermissionResourceContext.buildFullContextForResource(ResourceTypeEnvironment.getInstance(), oldEnvName);
		oldContext.setProxyContext(proxyId.toString());
		PermissionResourceContext newContext = PermissionResourceContext.buildFullContextForResource(ResourceTypeEnvironment.getInstance(), newEnvName);
		newContext.setProxyContext(proxyId.toString());

		updateContextRelatedPermissions(newContext.getKey(), oldContext.getKey());

	}

	/**
	 * The new context is given first and the old one second, both as named parameters of the
	 * query.
	 */
	private void updateContextRelatedPermissions(String newContext, String oldContext) throws PssInternalException
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("new-context", newContext);
		params.put("old-context", oldContext);
		InfraException error;

		try
		{
			I3DbQuery.runAndCheck("updateContextRelatedPermissions", "in_roles.xml", params);
		}
		catch (PssInternalException e)
		{
			error = new InfraException(e, "failed updating context related permissions");
			throw error;
		}
	}

	/**
	 * addNewRole, updateRole and deleteRole call this first: the user must hold
	 * ADMINISTRATE_EXECUTE on the technology resource with id IN.
	 */
	public static void verifyPermision(User i3User) throws PssInternalException
	{
		i3User.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));

	}
}
