package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A permission key (type and operation) plus its resource contexts, kept in a map keyed by each
 * context's key. Equality and hash code use the key only and ignore contexts.
 */
public class Permission implements Comparable<Permission> {

	public static final String PERMISSION_TYPE_ID_PARAMETER = "permission-type-id";
	public static final String PERMISSION_OPERATION_ID_PARAMETER = "permission-operation-id";
	public static final String PERMISSION_DESCRIPTION_PARAMETER = "permission-description";

	private PermissionKey m_permissionKey;
	private HashMap<String, PermissionResourceContext> m_permissionContexts;
	
	/*	##########
	 * 	## INIT ##
	 * 	########## */

	public Permission(PermissionType permissionType, PermissionOperation permissionOperation) {
		this(new PermissionKey(permissionType, permissionOperation));
	}

	public Permission(PermissionKey permissionKey) {
		m_permissionKey = permissionKey;
		m_permissionContexts = new HashMap<String, PermissionResourceContext>();
	}

	/*	######################
	 * 	## PUBLIC FUNCTIONS ##
	 * 	###################### */

	public void addContext(PermissionResourceContext resourceContext) throws PssInternalException {
		addContext(resourceContext, true);	
	}
	
	public void addContext(PermissionResourceContext resourceContext, boolean mandatory) throws PssInternalException {
		
		if (resourceContext == null) {
			return;
		}
		
		String key = resourceContext.getKey();
		
		// A context whose key is already present is ignored, so the first one added wins. With
		// mandatory set, the context is added whenever verifyContextDefinition returns normally.
		// Otherwise it is added only when checkContextDefinition returns true.
		if (!m_permissionContexts.containsKey(key) && checkContextDefinition(resourceContext, mandatory)) {
			m_permissionContexts.put(key, resourceContext);
		}
	}

	/**
	 * Creates a connection between the permission and the role
	 * @param dbRole - the role to connect to
	 * @throws PssInternalException
	 */
	public void addRoleConnection(DbRole dbRole) throws PssInternalException {
	
		DbPermissionType permissionType = m_permissionKey.getType().getDbPermissionType();
		DbPermissionOperation permissionOperation = m_permissionKey.getOperation().getDbPermissionOperation();
		
		// Only role-permission rows that do not exist yet are added, so repeating the call for the
		// same role adds nothing.
		LinkedList<DbRolePermission> existing = DbRolesPermissions.loadByRoleId(dbRole.getId()).getList();
		for (String context : m_permissionContexts.keySet()) {
			if (containsRolePermission(existing, permissionType, permissionOperation, context)) {
				continue;
			}
			DbRolePermission rolePermission = new DbRolePermission(dbRole, permissionType, permissionOperation, context, true);
			rolePermission.add();
		}
		
	}

	private boolean containsRolePermission(LinkedList<DbRolePermission> rolePermissions, DbPermissionType permissionType,
			DbPermissionOperation permissionOperation, String context) throws PssInternalException {
		for (DbRolePermission rolePermission : rolePermissions) {
			if (rolePermission.getPermissionType().getId() == permissionType.getId()
					&& rolePermission.getPermissionOperation().getId() == permissionOperation.getId()
					&& context.equals(rolePermission.getContextString())) {
				return true;
			}
		}
		return false;
	}

	public PermissionType getType() {
		return m_permissionKey.getType();
	}
	
	public PermissionOperation getOperation(){
		return m_permissionKey.getOperation();
	}

	public boolean isType(PermissionType permissionType){
		return m_permissionKey.getType().equals(permissionType);
	}
	
	/**
	 * This returns the live view of the map, not a copy.
	 */
	public Collection<PermissionResourceContext> getContexts() {
		return m_permissionContexts.values();
	}
	
	public PermissionKey getKey() {
		return m_permissionKey;
	}
	
	
	/**
	 * Checks whether the permission contexts apply on the resource
	 * @param resource - the resource to check against
	 * @param checkPartial - escalated check for resource
	 * @return true if any of this permission's contexts applies on the resource
	 * @throws PssInternalException 
	 */
	public boolean appliesOnResource(Resource<?> resource, boolean checkPartial) throws PssInternalException {
		for (PermissionResourceContext permissionResourceContext : m_permissionContexts.values()) {
			if (permissionResourceContext.appliesOnResource(resource, checkPartial)) {
				return true;
			}
		}
		return false;
	}

	public boolean definedOnAllResources(ResourceType resourceType) throws PssInternalException {
		for (PermissionResourceContext permissionResourceContex : m_permissionContexts.values()) {
			if (permissionResourceContex.definedOnAllResources(resourceType)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Check if all direct/indirect children resources will have this permission
	 * by checking if defined for each descendant using the parent context
	 * example:
	 * 		infra.full-control is true on worker(1234) , descendants = subtree(1234)
	 * 		this will provide infra.full-control on each of subtree(1234)'s workers
	 * 		
	 * @param resource - the resource to get subtree from
	 * @return true if permission applies on all descendants (includes given resource default), else - false 
	 * @throws PssInternalException
	 */
	public boolean appliesOnAllDescendants(Resource<?> resource) throws PssInternalException {
		PermissionResourceContext resourceContext = PermissionResourceContext.buildFullContextForResource(resource);
		return appliesOnContext(resourceContext);
	}
	
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Permission)) {
			return false;
		}
		return this.equals((Permission) object);
	}
	
	public boolean equals(Permission permission) {
		return this.m_permissionKey.equals(permission.m_permissionKey);
	}
	
	@Override
	public int hashCode() {
		return m_permissionKey.hashCode();
	}
	

	public void removeContext(PermissionResourceContext context) {
		m_permissionContexts.remove(context.getKey());
	}

	public void updateContextByPermission(Permission permission, boolean associate) throws PssInternalException {
		for (PermissionResourceContext context : permission.m_permissionContexts.values()) {
			if (associate){
				addContext(context);
			} else {
				removeContext(context);
			}
		}
	}
	
	/**
	 * completes or removes the permission-context according to the given user ability to do so
	 * @param user - the user that sets it
	 * @throws PssInternalException
	 */
	public void verifyDelegation(User user) throws PssInternalException {
		for (PermissionResourceContext context: m_permissionContexts.values()) {
			user.verifyDelegation(this, context);
		}
	}

	
	/**
	 * returns one level of dependencies (non-recursive) for this permission
	 * 
	 * @return list of permissions that follow this permission (by depth of one only, non-recursive)
	 * @throws PssInternalException
	 */
	public LinkedList<Permission> getDependencies() throws PssInternalException {
		LinkedList<Permission> dependencies = new LinkedList<Permission>();

		PermissionType permissionType = m_permissionKey.getType();
		// Full control takes its dependencies from the factory for the type, not from the
		// operation's own list.
		if (m_permissionKey.getOperation().equals(PermissionOperations.FULL_CONTROL)) {
			return PermissionsFactory.getFullControlDependencies(permissionType);
		}

		for (PermissionOperation operation : m_permissionKey.getOperation().getDependencies()) {
			Permission dependency = new Permission(permissionType, operation);
			// Operation dependencies that are not valid for this permission type are skipped.
			if (dependency.isValid()) {
				dependencies.add(dependency);
			}
		}

		return dependencies;
	}
	
	/**
	 * verify the permission (type/operation combination)
	 * @throws PssInternalException
	 */
	public void verifyPermission() throws PssInternalException {
		m_permissionKey.isValid(true);
	}

	/**
	 * verify the permission (type/operation combination)
	 * @throws PssInternalException
	 */
	public boolean isValid() throws PssInternalException {
		return m_permissionKey.isValid(false);
	}
	
	
	/**
	 * gets the permissions that follows this permission
	 * @return permissions that depend on this permissions
	 */
	public LinkedList<Permission> getDependants() throws PssInternalException {
		LinkedList<Permission> dependants = new LinkedList<Permission>();
		
		PermissionType permissionType = m_permissionKey.getType();
		// Every known operation for this type is checked. The valid ones that depend on this
		// permission's operation are kept.
		for (PermissionOperation permissionOperation : PermissionOperations.getInstance().getList()) {
			Permission permission = new Permission(permissionType, permissionOperation);
			if (!permission.isValid()){
				continue;
			}
			
			if (permission.isDependant(this)) {
				dependants.add(permission);
			}
		}
		return dependants;
	}

	
	/**
	 * checks if the permission (operation?) is the dependance for the given parameter
	 * @param permission
	 * @return true if the this permission is the dependance for the given parameter's permission
	 */
	private boolean isDependant(Permission permission) {
		return m_permissionKey.getOperation().isDependant(permission.m_permissionKey.getOperation());
	}
	
	
	private boolean checkContextDefinition(PermissionResourceContext context, boolean mandatory) throws PssInternalException {
		if (mandatory) {
			m_permissionKey.verifyContextDefinition(context);
			return true;
		} else {
			return m_permissionKey.checkContextDefinition(context);
		}
	}


	public PermissionSummary getSummary(ResourceType resourceType) throws PssInternalException {
		return new PermissionSummary(this, resourceType);
	}

	/**
	 * The description of the permission's key
	 * @param resourceType
	 * @return
	 * @throws PssInternalException
	 */
	public String getKeyDescription(ResourceType resourceType) throws PssInternalException {
		String permissionTypeDescription = m_permissionKey.getType().getDescription();
		String permissionOperationDescription = m_permissionKey.getOperation().getDescription();
		String resourceTypeDescription = resourceType.getDescription();
		return "'" + permissionTypeDescription + "." + permissionOperationDescription + "' permission on the selected " + resourceTypeDescription;
	}
	
	
	public String toString() {
		
		String permission = "( " + m_permissionKey.toString() + " : ";
		for (String context : m_permissionContexts.keySet()) {
			permission += context + '|';
		}
		// The last character is dropped: either the trailing "|" or, when there are no contexts,
		// the space after ":". This gives "( key : a|b)" or "( key :)".
		return permission.substring(0, permission.length() - 1) + ")";
	}

	
	/**
	 * Checks if <code>contextTocheck</code> is delegated by any of the contexts of this permission
	 * @param contextTocheck
	 * @return
	 * @throws PssInternalException
	 */
	public boolean delegatesContext(PermissionResourceContext contextTocheck) throws PssInternalException {
		for(PermissionResourceContext context : m_permissionContexts.values()) {
			if (context.delegates(contextTocheck)) {
				return true;
			}
		}
		return false;
	}

	
	public ResourceType getResourceType() throws PssInternalException {

		// Returns the type of whichever context the map yields first, or null when there are no
		// contexts.
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			return context.getResource().getType();
		}
		return null;
	}

	
	public LinkedList<Resource<?>> getResources(ResourceType defaultResourcesType) throws PssInternalException {
		return getResources(defaultResourcesType, false);
	}
	public LinkedList<Resource<?>> getResources(ResourceType defaultResourcesType, boolean nullForAll) throws PssInternalException {
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			Resource<?> resource = context.getResource();
			// An all-resources context overrides the rest. Resources gathered so far are
			// discarded, and the method returns either null or every resource of the default type.
			if (resource instanceof ResourceAll) {
				if (nullForAll){
					return null;
				}
				return defaultResourcesType.getResources();
			}
			
			resources.add(context.getResource());
		}
		return resources;
	}

	/**
	 * get the proxies for the permission based on contexts
	 * 
	 * @return the relevant proxies
	 * @throws PssInternalException
	 */
	public HashSet<DbProxy> getProxiesFromContexts() throws PssInternalException {
		return getProxiesFromContexts(false);
	}
	/**
	 * get the proxies for the permission based on contexts
	 * 
	 * @param emptyForAll - true: in case of "all"/"any" contexts
	 * returns empty list, false: adds all non-deleted proxies to the
	 * list
	 * 
	 * @return the relevant proxies
	 * @throws PssInternalException
	 */
	public HashSet<DbProxy> getProxiesFromContexts(boolean emptyForAll) throws PssInternalException {
		HashSet<DbProxy> proxies = new HashSet<DbProxy>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			String proxyContext = context.getProxyContext();
			
			// A "*" or "?" proxy context anywhere overrides numeric ids already collected.
			// Otherwise each proxy context must parse as an integer id.
			if (allOrAnyProxies(proxyContext) && !emptyForAll) {
				return new HashSet<DbProxy>(DbProxies.loadAll(false));
			} else if (allOrAnyProxies(proxyContext) && emptyForAll) {
				return new HashSet<DbProxy>();
			}
			
			proxies.add(DbProxy.loadById(Integer.parseInt(proxyContext), true));
		}
		return proxies;
	}

	private boolean allOrAnyProxies(String proxyContext) {
		return (proxyContext.equals("*") || proxyContext.equals("?"));
	}

	/** 
	 * @param contextToCheck - the context to check on
	 * @return true if this permission applies on the given context, else false
	 */
	public boolean appliesOnContext(PermissionResourceContext contextToCheck) {
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			if (context.equalsOrHigher(contextToCheck)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * replaces the contexts with a copy of each current context for every given proxy
	 * 
	 * @param proxies - the list to set
	 * @throws PssInternalException
	 */
	public void setProxiesReplace(List<DbProxy> proxies) throws PssInternalException {
		// Builds the cross product of contexts and proxies, so 2 contexts and 3 proxies give up to
		// 6 entries. An empty proxy list leaves no contexts at all.
		HashMap<String, PermissionResourceContext> permissionContexts = new HashMap<String, PermissionResourceContext>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			for (DbProxy proxy : proxies) {
				PermissionResourceContext cloned = context.cloneContext();
				cloned.setProxyContext(Integer.toString(proxy.getId()));
				permissionContexts.put(cloned.getKey(), cloned);
			}
		}
		m_permissionContexts = permissionContexts;
	}


	public HashMap<String, PermissionResourceContext> getContextsCloned() {
		HashMap<String, PermissionResourceContext> permissionContexts = new HashMap<String, PermissionResourceContext>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			PermissionResourceContext cloned = context.cloneContext();
			permissionContexts.put(cloned.getKey(), cloned);
		}
		return permissionContexts;
	}


	public void setContexts(HashMap<String, PermissionResourceContext> contexts) {
		m_permissionContexts = contexts;
	}


	public void updateResources(Resource<?> resource, boolean associate) throws PssInternalException {
		if (associate) {
			addResource(resource);
		} else {
			removeResource(resource);
		}
	}


	private void removeResource(Resource<?> resource) throws PssInternalException {
		// Removing the all-resources resource clears every context.
		if (resource instanceof ResourceAll) {
			m_permissionContexts.clear();
			return;
		}

		// Matches are collected first and removed afterwards, because the map must not change
		// while its values are iterated.
		LinkedList<PermissionResourceContext> contextsToRemove = new LinkedList<PermissionResourceContext>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			if (context.equalsContextValue(resource)){
				contextsToRemove.add(context);
			}
		}
		remove(contextsToRemove);
	}


	private void addResource(Resource<?> resource) throws PssInternalException {
		// Adding all resources replaces every context. Adding a specific resource drops the
		// all-resources entry.
		if (resource instanceof ResourceAll) {
			m_permissionContexts.clear();
		} else {
			m_permissionContexts.remove(new ResourceAll().getContextValue().getKey());
		}

		PermissionResourceContext context = PermissionResourceContext.buildFullContextForResource(resource);
		// With no specific proxies in use, the new context is stored once as built. Otherwise one
		// copy is stored for each proxy already present.
		HashSet<DbProxy> proxies = getProxiesFromContexts(true);
		
		if (proxies.isEmpty()) {
			m_permissionContexts.put(context.getKey(), context);
			return;
		}
		for (DbProxy proxy : proxies) {
			cloneContext(context, proxy, m_permissionContexts);
		}
	}


	public void updateProxies(DbProxy proxy, boolean associate) throws PssInternalException {
		if (associate) {
			addOrSetProxy(proxy);
		} else {
			removeProxy(proxy);
		}
	}


	private void addOrSetProxy(DbProxy proxy) throws PssInternalException {
		HashSet<DbProxy> proxies = getProxiesFromContexts(true);
		
		// With no specific proxies (wildcard or no contexts), each context moves to the given
		// proxy. Each one is removed and put back because its key is read again after the proxy
		// context changes.
		if (proxies.isEmpty()) {
			// iterate over a copy since the map is modified inside the loop
			for (PermissionResourceContext context : new LinkedList<PermissionResourceContext>(m_permissionContexts.values())) {
				m_permissionContexts.remove(context.getKey());
				context.setProxyContext(Integer.toString(proxy.getId()));
				m_permissionContexts.put(context.getKey(), context);
			}
			return;
		}
		
		// Copies for the new proxy are built in a separate map and merged afterwards. Contexts for
		// the other proxies stay as they are.
		HashMap<String, PermissionResourceContext> cloned = new HashMap<String, PermissionResourceContext>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			cloneContext(context, proxy, cloned);
		}
		
		m_permissionContexts.putAll(cloned);
	}

	private void cloneContext(PermissionResourceContext context, DbProxy proxy, HashMap<String, PermissionResourceContext> clonedList) {
		PermissionResourceContext cloned = context.cloneContext();
		cloned.setProxyContext(Integer.toString(proxy.getId()));
		clonedList.put(cloned.getKey(), cloned);
	}
	

	private void removeProxy(DbProxy proxy) throws PssInternalException {
		HashSet<DbProxy> proxies = getProxiesFromContexts(true);
		
		// When the contexts cover all proxies, removing one turns them into explicit contexts for
		// every other non-deleted proxy. For example, proxies 1, 2, 3 minus 2 leave contexts for 1
		// and 3. The first call moves the contexts to one proxy, and later calls add copies.
		if (proxies.isEmpty()) {
			LinkedList<DbProxy> allProxies = DbProxies.loadAll(false);
			allProxies.remove(proxy);
			for (DbProxy dbProxy : allProxies) {
				this.updateProxies(dbProxy, true);
			}
			return;
		}
		LinkedList<PermissionResourceContext> contextsToRemove = new LinkedList<PermissionResourceContext>();
		for (PermissionResourceContext context : m_permissionContexts.values()) {
			if (context.getProxyContext().equals(Integer.toString(proxy.getId()))){
				contextsToRemove.add(context);
			}
		}
		remove(contextsToRemove);
	}

	private void remove(LinkedList<PermissionResourceContext> contextsToRemove) {
		for (PermissionResourceContext contextToRemove : contextsToRemove) {
			m_permissionContexts.remove(contextToRemove.getKey());
		}
	}

	@Override
	public int compareTo(Permission permission) {
		
		// With the same type, the permission with more dependencies sorts first, and a failure
		// while loading dependencies makes the two compare equal. With different types, the full
		// key strings decide.
		int compare = this.m_permissionKey.getType().toString().compareTo(permission.m_permissionKey.getType().toString());
		if (compare == 0){
			try {
				int thisDependents = this.getDependencies().size(); 
				int permissionDependents = permission.getDependencies().size();
				
				compare = permissionDependents - thisDependents;
			} catch (PssInternalException e) {
				// nothing we can do here
			}
		} else {
			compare = this.m_permissionKey.toString().compareTo(permission.m_permissionKey.toString());
		}
		
		return compare;
	}


	public Permission getNewByKey() {
		return new Permission(this.getKey());
	}


	public boolean contains(Permission other, boolean ignoreContext) throws PssInternalException {
		if (!this.m_permissionKey.contains(other.m_permissionKey)){
			return false;
		}
		
		if (!ignoreContext){
			// Besides containing the key, this permission must hold every context key of the other
			// one, unless contexts are ignored.
			if (!m_permissionContexts.keySet().containsAll(other.m_permissionContexts.keySet())){
				return false;
			}
		}
		
		return true;
	}


	public boolean isEmpty() throws PssInternalException {
		// A BASIC permission counts as empty whatever its contexts.
		if (this.m_permissionKey.getType().equals(PermissionTypes.BASIC)){
			return true;
		}
		
		if (m_permissionContexts.isEmpty()){
			return true;
		}

		return false;
	}
}
