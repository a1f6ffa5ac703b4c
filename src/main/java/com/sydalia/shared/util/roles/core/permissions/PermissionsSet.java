package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * The permissions of a role, one Permission per key, each with its resource contexts.
 */
public class PermissionsSet {
	public static final String RESOURCE_CONTEXT_PARAMETER = "resource-context";

	private LinkedHashMap<PermissionKey, Permission> m_permissions = new LinkedHashMap<PermissionKey, Permission>();

	public PermissionsSet() {
	}

	/**
	 * Each permission, with its dependencies, is granted on every resource, limited to the proxies
	 * when any are given.
	 */
	public PermissionsSet(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies) throws PssInternalException {
		update(permissions, resources, proxies, true);
	}

	/**
	 * A row holding the permission type and operation database ids and the resource context.
	 */
	public void add(HashMap<String, String> row) throws PssInternalException {
		Permission permission = new Permission(
				PermissionTypes.getPermissionByDbId(Integer.parseInt(row.get(Permission.PERMISSION_TYPE_ID_PARAMETER)), true),
				PermissionOperations.getOperationByDbId(Integer.parseInt(row.get(Permission.PERMISSION_OPERATION_ID_PARAMETER)), true));
		String context = row.get(RESOURCE_CONTEXT_PARAMETER);
		addNoDependenciesNoDependantsNotMandatory(permission, context == null ? null : new PermissionResourceContext(context));
	}

	/**
	 * Adds the permission and context as they are. A context that the permission's type cannot be
	 * defined on is skipped.
	 */
	public void addNoDependenciesNoDependantsNotMandatory(Permission permission, PermissionResourceContext context) throws PssInternalException {
		getOrCreate(permission).addContext(context, false);
	}

	private Permission getOrCreate(Permission permission) {
		Permission existing = m_permissions.get(permission.getKey());
		if (existing == null) {
			existing = permission.getNewByKey();
			m_permissions.put(existing.getKey(), existing);
		}
		return existing;
	}

	/**
	 * Associating adds each permission and its dependencies on the resources and proxies;
	 * dissociating removes them from each permission and its dependants. A permission left with no
	 * context is dropped.
	 */
	public void update(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, boolean associate) throws PssInternalException {
		LinkedHashSet<Permission> affected = new LinkedHashSet<Permission>();
		for (Permission permission : permissions) {
			collect(permission, associate, affected);
		}
		for (Permission permission : affected) {
			Permission target = getOrCreate(permission);
			for (Resource<?> resource : resources) {
				target.updateResources(resource, associate);
			}
			if (proxies != null) {
				for (DbProxy proxy : proxies) {
					target.updateProxies(proxy, associate);
				}
			}
			if (target.getContexts().isEmpty()) {
				m_permissions.remove(target.getKey());
			}
		}
	}

	private void collect(Permission permission, boolean associate, LinkedHashSet<Permission> affected) throws PssInternalException {
		if (!affected.add(permission)) {
			return;
		}
		List<Permission> related = associate ? permission.getDependencies() : permission.getDependants();
		for (Permission other : related) {
			collect(other, associate, affected);
		}
	}

	/**
	 * True when a permission of the set holds the key (or full control of its type) and all of
	 * the given permission's contexts.
	 */
	public boolean contains(Permission permission) throws PssInternalException {
		for (Permission own : m_permissions.values()) {
			if (own.contains(permission, false)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkPermission(Permission permission, Resource<?> resource, boolean checkPartial) throws PssInternalException {
		for (Permission own : getContaining(permission)) {
			if (own.appliesOnResource(resource, checkPartial)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkPermission(Permission permission, PermissionResourceContext context) throws PssInternalException {
		for (Permission own : getContaining(permission)) {
			if (own.appliesOnContext(context)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkPermissionOnAllResources(Permission permission, ResourceType resourceType) throws PssInternalException {
		for (Permission own : getContaining(permission)) {
			if (own.definedOnAllResources(resourceType)) {
				return true;
			}
		}
		return false;
	}

	public boolean allDescendantsPermitted(Permission permission, Resource<?> resource) throws PssInternalException {
		for (Permission own : getContaining(permission)) {
			if (own.appliesOnAllDescendants(resource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the set may delegate the permission on the context: a permission holding its key
	 * covers the context.
	 */
	public boolean checkDelegation(Permission permission, PermissionResourceContext context) throws PssInternalException {
		for (Permission own : getContaining(permission)) {
			if (own.delegatesContext(context)) {
				return true;
			}
		}
		return false;
	}

	private List<Permission> getContaining(Permission permission) throws PssInternalException {
		List<Permission> containing = new LinkedList<Permission>();
		for (Permission own : m_permissions.values()) {
			if (own.contains(permission, true)) {
				containing.add(own);
			}
		}
		return containing;
	}

	public void verifyDelegation(User user) throws PssInternalException {
		for (Permission permission : m_permissions.values()) {
			permission.verifyDelegation(user);
		}
	}

	public boolean containsAnyPermissionOnAllResources(ResourceType resourceType) throws PssInternalException {
		for (Permission permission : m_permissions.values()) {
			if (!permission.isEmpty() && permission.definedOnAllResources(resourceType)) {
				return true;
			}
		}
		return false;
	}

	public void addRoleConnection(String roleId) throws PssInternalException {
		DbRole dbRole = DbRole.loadById(roleId, true);
		for (Permission permission : m_permissions.values()) {
			permission.addRoleConnection(dbRole);
		}
	}

	public void deleteRoleConnection(String roleId) throws PssInternalException {
		DbRolesPermissions.deleteByRoleId(roleId);
	}

	/**
	 * Rewrites the role's stored permissions to match the set.
	 */
	public void update(String roleId) throws PssInternalException {
		deleteRoleConnection(roleId);
		addRoleConnection(roleId);
	}

	/**
	 * One permission element per permission, ordered by type and then by dependency count, added
	 * to the role element.
	 */
	public Element getPermissionsSummaryXml(Element roleElement, ResourceType resourceType) throws PssInternalException {
		LinkedList<Permission> sorted = getPermissions();
		Collections.sort(sorted);
		for (Permission permission : sorted) {
			if (permission.isEmpty()) {
				continue;
			}
			roleElement.addContent(permission.getSummary(resourceType).toXml());
		}
		return roleElement;
	}

	/**
	 * The resources of every permission, each once; every resource of the type when a permission
	 * covers all.
	 */
	public LinkedList<Resource<?>> getResources(ResourceType resourceType) throws PssInternalException {
		LinkedHashSet<Resource<?>> resources = new LinkedHashSet<Resource<?>>();
		for (Permission permission : m_permissions.values()) {
			if (permission.isEmpty()) {
				continue;
			}
			resources.addAll(permission.getResources(resourceType));
		}
		return new LinkedList<Resource<?>>(resources);
	}

	public HashSet<DbProxy> getProxies(ResourceType resourceType) throws PssInternalException {
		HashSet<DbProxy> proxies = new HashSet<DbProxy>();
		for (Resource<?> resource : getResources(resourceType)) {
			proxies.addAll(resource.getResourceProxies());
		}
		return proxies;
	}

	/**
	 * The resources' proxies together with the proxies the contexts name.
	 */
	public List<DbProxy> getProxiesFullList(ResourceType resourceType) throws PssInternalException {
		HashSet<DbProxy> proxies = getProxies(resourceType);
		for (Permission permission : m_permissions.values()) {
			proxies.addAll(permission.getProxiesFromContexts());
		}
		return new LinkedList<DbProxy>(proxies);
	}

	public LinkedList<Permission> getPermissions() {
		return new LinkedList<Permission>(m_permissions.values());
	}
}
