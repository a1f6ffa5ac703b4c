package com.sydalia.shared.util.roles.core.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * A class containing all the kwonledge on a role
 */
public class Role
{

	public static final String ROLE_ID_PARAMETER = "role-id";

	public static final String ROLE_NAME_PARAMETER = "role-name";

	public static final String ROLE_SCOPE_PARAMETER = "role-scope";

	public static final String ROLE_SCOPE_DISPLAY_PARAMETER = "role-scope-display";

	public static final String ROLE_SCOPE_PLURAL_PARAMETER = "role-scope-plural";

	public static final String ROLE_PERMISSIONS_PARAMETER = "permissions";

	public static final String ROLE_RESOURCES_PARAMETER = "resources";

	public static final String ROLE_NODES_PARAMETER = "nodes";

	public static final String ROLE_NODE_NAME_PARAMETER = "node-name";

	public static final String ROLE_NODE_ID_PARAMETER = "node-id";

	/**
	 * The name of the role
	 */
	private String m_roleName;

	/**
	 * The ID of the role
	 */
	private String m_roleId;

	/**
	 * The resource type this role applies to
	 */
	private ResourceType m_roleResourceType;

	/**
	 * The permissions sets included in the role
	 */
	private PermissionsSet m_permissionsSet;

	/**
	 * The constructor
	 * 
	 * @param roleName
	 * @param roleResourceType
	 * @param permissionsSet
	 */
	public Role(String roleName, ResourceType roleResourceType, PermissionsSet permissionsSet)
	{
		m_roleId = null;
		m_roleName = roleName;
		m_roleResourceType = roleResourceType;
		m_permissionsSet = permissionsSet;
	}

	/**
	 * The constructor
	 * 
	 * @param dbRole
	 * @throws PssInternalException
	 */
	public Role(DbRole dbRole) throws PssInternalException
	{
		// The ID has to be set before loadRolePermissions, which loads the stored permissions by
		// this ID.
		m_roleId = Integer.toString(dbRole.getId());
		m_roleName = dbRole.getName();
		m_roleResourceType = ResourcesFactory.produce((dbRole.getScope()));
		loadRolePermissions();
	}

	/**
	 * Two roles are equal exactly when their IDs match; name, scope and permissions are not
	 * compared, so a role renamed in memory still equals its stored copy. A role with no ID yet
	 * equals only itself.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Role))
			return false;
		Role role2 = (Role) o;
		if (getKey() != null && getKey().equals(role2.getKey()))
			return true;
		else
			return false;
	}

	/**
	 * Hashes the same key that equals compares, so roles stay consistent in hash-based sets and
	 * maps.
	 */
	public int hashCode()
	{
		return getKey() == null ? 0 : getKey().hashCode();
	}

	/**
	 * Adds all the permissions included in this user role
	 * 
	 * @throws PssInternalException
	 */
	private void loadRolePermissions() throws PssInternalException
	{
		// A fresh set replaces whatever was there, so the role reflects only what is stored.
		m_permissionsSet = new PermissionsSet();

		DbRolesPermissions dbUserRolePermissions = DbRolesPermissions.loadByRoleId(m_roleId);
		for (DbRolePermission dbRolePermission : dbUserRolePermissions.getList()) {

			addToPermissionsSet(dbRolePermission);
		}
	}

	/**
	 * Adds the given permission to the set permissions map
	 * 
	 * @param hashMap
	 * @throws PssInternalException
	 */
	public void addToPermissionsSet(HashMap<String, String> hashMap) throws PssInternalException
	{
		m_permissionsSet.add(hashMap);
	}

	/**
	 * Checks if the given permission is one of the permissions included in the role
	 * 
	 * @param permission
	 * @return
	 * @throws PssInternalException
	 */
	public boolean containsPermission(Permission permission) throws PssInternalException
	{
		return m_permissionsSet.contains(permission);
	}

	/**
	 * Checks if the role has the given name
	 * 
	 * @param roleName
	 * @return
	 */
	public boolean isName(String roleName)
	{
		if (m_roleName.equals(roleName))
			return true;
		else
			return false;
	}

	/**
	 * Returns the ID of the role
	 * 
	 * @return
	 */
	public String getKey()
	{
		// Stays null for a role built from name, scope and set until add stores it and assigns the
		// ID.
		return m_roleId;
	}

	/**
	 * Returns the name of the role
	 * 
	 * @return
	 */
	public String getName()
	{
		return m_roleName;
	}

	/**
	 * Adds a role to the database
	 * 
	 * @throws PssInternalException
	 */
	public void add() throws PssInternalException
	{
		DbRole dbRole = new DbRole(m_roleName, m_roleResourceType.getName());
		// The role must be stored before its ID is read, because the ID comes from the database;
		// the permission connections then use that new ID.
		dbRole.add();
		m_roleId = Integer.toString(dbRole.getId());
		m_permissionsSet.addRoleConnection(m_roleId);
	}

	/**
	 * Deletes a role from the database
	 * 
	 * @throws PssInternalException
	 */
	public void delete() throws PssInternalException
	{
		// The check runs first, so a protected role keeps all of its permission connections.
		verifyOparationAllowed();
		// Connections are removed before the role row, and even when no role row is found the
		// removal still happens and the method returns without error.
		m_permissionsSet.deleteRoleConnection(m_roleId);
		DbRole dbRole = DbRole.loadById(m_roleId, false);
		if (dbRole == null) {
			return;
		}

		dbRole.delete();
	}

	/**
	 * Checks if the role can be deleted
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public boolean canBeDeleted() throws PssInternalException
	{
		return checkOperationAllowed(false);
	}

	/**
	 * Verifies if the operation on the role is allowed
	 * 
	 * @throws PssInternalException
	 */
	public void verifyOparationAllowed() throws PssInternalException
	{
		checkOperationAllowed(true);
	}

	/**
	 * Checks if the operation on the role is allowed
	 * 
	 * @param mandatory
	 * @return
	 * @throws PssInternalException
	 */
	private boolean checkOperationAllowed(boolean mandatory) throws PssInternalException
	{
		// Only the role named exactly "Precise Manager" (case-sensitive) is protected; every other
		// name passes.
		if (!isName("Precise Manager"))
			return true;

		// With mandatory set, the refusal becomes InfraException 17825 carrying the protected name
		// as a parameter; otherwise the caller just gets false.
		if (mandatory) {
			InfraException infraException = new InfraException(17825,
					"cannot perform the operation on this role, permission denied");
			infraException.setParameter("i3-manager", "Precise Manager");
			throw infraException;
		} else
			return false;
	}

	/**
	 * Checks if the role incudes the given permission and all required dependencies and constraints on the given resource
	 * 
	 * @param permission
	 * @param resource
	 * @param checkPartial
	 * @return
	 * @throws PssInternalException
	 */
	public boolean checkPermission(Permission permission, Resource<?> resource, boolean checkPartial)
			throws PssInternalException
	{
		return m_permissionsSet.checkPermission(permission, resource, checkPartial);
	}

	/**
	 * Checks if the role includes the given permission with no resource constraints (on all resources of the same resource type) and all its required dependencies
	 * 
	 * @param permission
	 * @param resourceType
	 * @return
	 * @throws PssInternalException
	 */
	public boolean checkPermissionOnAllResources(Permission permission, ResourceType resourceType)
			throws PssInternalException
	{
		return m_permissionsSet.checkPermissionOnAllResources(permission, resourceType);
	}

	/**
	 * Checks if the role includes the given permission on all the descendants of the given resource and all its required dependencies
	 * 
	 * @param permission
	 * @param resource
	 * @return
	 * @throws PssInternalException
	 */
	public boolean allDescendantsPermitted(Permission permission, Resource<?> resource) throws PssInternalException
	{
		return m_permissionsSet.allDescendantsPermitted(permission, resource);
	}

	/**
	 * Sets the role name
	 * 
	 * @param roleNewName
	 * @throws PssInternalException
	 */
	public void setName(String roleNewName) throws PssInternalException
	{
		// Renaming is refused for the protected role, since the protection is keyed on its name.
		verifyOparationAllowed();
		m_roleName = roleNewName;
	}

	/**
	 * Sets the role resource type
	 * 
	 * @param roleResourceType
	 * @throws PssInternalException
	 */
	public void setResourceType(ResourceType roleResourceType) throws PssInternalException
	{
		verifyOparationAllowed();
		m_roleResourceType = roleResourceType;
	}

	/**
	 * Updates the permissions included in the role by the given resources (considering the role's resource type)
	 * 
	 * @param operations
	 * @param permissionResources
	 * @param permissionResourcesProxies
	 * @param associate
	 * @throws PssInternalException
	 */
	public void updatePermissions(List<Permission> operations, List<Resource<?>> permissionResources,
			List<DbProxy> permissionResourcesProxies, boolean associate) throws PssInternalException
	{
		updatePermissions(operations, permissionResources, permissionResourcesProxies, associate, false);
	}

	/**
	 * Updates the permissions included in the role by the given resources (considering the role's resource type)
	 * 
	 * @param operations
	 * @param permissionResources
	 * @param permissionResourcesProxies
	 * @param associate
	 * @param verifyOparationAllowed true to skip the check that the operation on the role is allowed
	 * @throws PssInternalException
	 */
	private void updatePermissions(List<Permission> operations, List<Resource<?>> permissionResources,
			List<DbProxy> permissionResourcesProxies, boolean associate, boolean verifyOparationAllowed)
			throws PssInternalException
	{
		// The flag works inverted despite its name: true skips the protected-role check, and only
		// updatePermissionsForce passes true.
		if (!verifyOparationAllowed) {
			verifyOparationAllowed();
		}

		m_permissionsSet.update(operations, permissionResources, permissionResourcesProxies, associate);
	}

	/**
	 * Sets the set of permissions of the role
	 * 
	 * @param permissionsSet
	 * @throws PssInternalException
	 */
	public void setPermissions(PermissionsSet permissionsSet) throws PssInternalException
	{
		verifyOparationAllowed();
		m_permissionsSet = permissionsSet;
	}

	/**
	 * Updates the role details in the database
	 * 
	 * @throws PssInternalException
	 */
	public void update() throws PssInternalException
	{
		// Name, scope and permissions are written in one call; the setters above only change this
		// object until update runs.
		DbRole dbRole = DbRole.loadById(m_roleId, true);
		dbRole.setName(m_roleName);
		dbRole.setScope(m_roleResourceType.getName());
		dbRole.update();
		// Permission connections are rewritten under the existing role ID.
		m_permissionsSet.update(m_roleId);
	}

	/**
	 * Adds the permission represented by the given DB role permission object to the permissions set included in the role, without its dependencies or dependants
	 * 
	 * @param dbRolePermission
	 * @throws PssInternalException
	 */
	public void addToPermissionsSet(DbRolePermission dbRolePermission) throws PssInternalException
	{
		String permissionType = dbRolePermission.getPermissionType().getName();
		String permissionOperation = dbRolePermission.getPermissionOperation().getName();
		// The stored type and operation names are resolved back to a Permission through the
		// factory.
		Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);
		PermissionResourceContext context = new PermissionResourceContext(dbRolePermission.getContextString());
		// Stored rows are taken as they are, without adding dependencies or dependants, so the
		// loaded set matches the stored set.
		m_permissionsSet.addNoDependenciesNoDependantsNotMandatory(permission, context);
	}

	/**
	 * Verifies that every resource this role includes can be delegated to the given user
	 * 
	 * @param user
	 * @throws PssInternalException
	 */
	public void verifyDelegation(User user) throws PssInternalException
	{
		m_permissionsSet.verifyDelegation(user);
	}

	/**
	 * Checks if the user has an active user-role for each resource which is included in the permission resource context
	 * 
	 * @param permission
	 * @param context
	 * @return
	 * @throws PssInternalException
	 */
	public boolean checkDelegation(Permission permission, PermissionResourceContext context)
			throws PssInternalException
	{
		return m_permissionsSet.checkDelegation(permission, context);
	}

	/**
	 * Returns the XML summary of the role
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public Element getPermissionsSummaryXml() throws PssInternalException
	{
		// The name and scope attributes use the same parameter keys declared at the top of the
		// class.
		Element roleElement = new Element("role").setAttribute(Role.ROLE_NAME_PARAMETER, m_roleName);
		roleElement.setAttribute(Role.ROLE_SCOPE_PARAMETER, m_roleResourceType.getName());
		// The permissions set returns the element to use, so the reassigned result is what gets
		// returned.
		roleElement = m_permissionsSet.getPermissionsSummaryXml(roleElement, m_roleResourceType);
		return roleElement;
	}

	public String toString()
	{
		String displayString = "";
		// A role with no ID yet prints as "null"; for example ID 12 and name Viewers give
		// "(12,Viewers," followed by the scope name and ")".
		displayString += "(" + m_roleId;
		displayString += "," + m_roleName;
		displayString += "," + m_roleResourceType.getName() + ")";
		return displayString;
	}

	/**
	 * Returns the resource type of this role
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public ResourceType getResourceType() throws PssInternalException
	{
		return m_roleResourceType;
	}

	/**
	 * Returns all the resources included in this role
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public LinkedList<Resource<?>> getResources() throws PssInternalException
	{
		// Resources are interpreted in the role's own resource type.
		return m_permissionsSet.getResources(m_roleResourceType);
	}

	/**
	 * Returns all the proxies of the resources included in this role
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public HashSet<DbProxy> getProxies() throws PssInternalException
	{
		return m_permissionsSet.getProxies(m_roleResourceType);
	}

	/**
	 * Returns all the proxies of the resources included in this role including all their children and ancestors
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public List<DbProxy> getProxiesFullList() throws PssInternalException
	{
		return m_permissionsSet.getProxiesFullList(m_roleResourceType);
	}

	/**
	 * Returns all permissions included in this role
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public LinkedList<Permission> getPermissions() throws PssInternalException
	{
		return m_permissionsSet.getPermissions();
	}

	/**
	 * Checks if the role has at least one permission on all resources (with no resource constraints)
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	public boolean hasAnyPermissionOnAllResources() throws PssInternalException
	{
		return m_permissionsSet.containsAnyPermissionOnAllResources(m_roleResourceType);
	}

	/**
	 * Checks if the role contains the given permission with matching resources under the given permission resource context
	 * 
	 * @param permission
	 * @param context
	 * @return
	 * @throws PssInternalException
	 */
	public boolean checkPermission(Permission permission, PermissionResourceContext context)
			throws PssInternalException
	{
		return m_permissionsSet.checkPermission(permission, context);
	}

	/**
	 * Updates the permissions included in the role by the given resources (considering the role's resource type) - no validation is performed
	 * 
	 * @param operations
	 * @param permissionResources
	 * @param permissionResourcesProxies
	 * @param associate
	 * @throws PssInternalException
	 */
	public void updatePermissionsForce(LinkedList<Permission> operations,
			LinkedList<Resource<?>> permissionResources, LinkedList<DbProxy> permissionResourcesProxies,
			boolean associate) throws PssInternalException
	{
		// Protected roles can also be changed here, because the check is skipped.
		this.updatePermissions(operations, permissionResources, permissionResourcesProxies, associate, true);
	}

	/**
	 * Checks if the scope of the role equals the given scope
	 * 
	 * @param scope
	 * @return
	 * @throws PssInternalException
	 */
	public boolean isScopeEquals(String scope) throws PssInternalException
	{
		// The scope string goes through ResourcesFactory, so the comparison is between resource
		// types, not raw strings.
		return this.getResourceType().equals(ResourcesFactory.produce(scope));
	}

}
