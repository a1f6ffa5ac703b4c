/*
 * Represents one account with its lowercased name, encrypted password, role set and site map, and
 * answers access questions for it. Every permission check ends in UserRoles: single checks pass
 * straight through, the complete variants walk the resource tree, and the proxy variants first
 * require the proxy to be among the proxies of the user's roles, then test a context built from
 * that proxy and a technology. The has* methods pass mandatory as false and the verify* methods
 * pass it as true. A user built from a name and password has no id or site map until add() inserts
 * its DbUser row, while one built from a DbUser loads its roles and site map at once. setName and
 * setPasswordEncrypted only change fields, which update() later writes to the row.
 */
package com.sydalia.shared.util.roles.core.users;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class User {
	
	public final static String ADMIN_USER_NAME = "admin";	// should be lower always
	public static final String NEW_USER_NO_ID = "-1";
	
	public final static String STARTUP_ENV_ID_ALL = "*";

	// available parameters
	public static final String USER_ID_PARAMETER = "user-id";
	public static final String USER_NAME_PARAMETER = "user-name";
	public static final String PASSWORD_PARAMETER = "password";
	
	/**
	 * Stays null for a user built from a name and password until add() stores the id the database
	 * assigned; getKey returns it as it is.
	 */
	private String m_userId = null;
	private String m_userName;
	private String m_userPasswordEncrypted;
	private UserRoles m_userRoles;
	/**
	 * Set by the DbUser constructor and by add(), and null after the name-and-password
	 * constructor, so the site-map methods and delete() need one of those to have run first.
	 */
	private UserSiteMap m_userSiteMap;

	/**
	 * Builds an unsaved user with no id and no site map; lowercasing lets adminUser() match, e.g.
	 * "Admin" becomes "admin".
	 */
	public User(String userName, String userEncryptedPassword, UserRoles userRoles) throws PssInternalException {
		
		// user names are case insensitive
		m_userName = EnhancedString.lower(userName);
		m_userPasswordEncrypted = userEncryptedPassword;
		m_userRoles = userRoles;
	}
	/**
	 * Takes the name as stored, without lowercasing. m_userId is assigned first because UserRoles
	 * is loaded by that id and UserSiteMap is given this.
	 */
	public User(DbUser dbUser) throws PssInternalException {
		m_userId = Integer.toString(dbUser.getId());
		m_userName = dbUser.getName();
		m_userPasswordEncrypted = dbUser.getPassword();
		
		// load the roles connected to this user
		m_userRoles = new UserRoles(m_userId);
		
		m_userSiteMap = new UserSiteMap(this);
	}
	public boolean isI3Manager() throws PssInternalException {
		// True only when one of the user's roles carries this exact role name.
		return m_userRoles.existsByName("Precise Manager");
	}
	public boolean hasPermissionOnAnyResource(Permission permission) throws PssInternalException {
		return m_userRoles.containsPermission(permission);
	}
	/**
	 * Single funnel to UserRoles for one permission on one resource; checkPartial is true only
	 * when called from hasPartialPermission.
	 */
	private boolean checkPermission (Permission permission, Resource<?> resource, boolean mandatory, boolean checkPartial) throws PssInternalException {
		return m_userRoles.checkPermission (permission, resource, mandatory, checkPartial);
	}
	public boolean hasPermission(Permission permission, Resource<?> resource) throws PssInternalException {
		return (checkPermission (permission, resource, false, false));
	}
	public boolean hasPermission(Resource<?> resource, Permission... permissions) throws PssInternalException {
		return checkPermission(resource, false, permissions);
	}
	public boolean verifyPermission(Resource<?> resource, Permission... permissions) throws PssInternalException {
		return checkPermission(resource, true, permissions);
	}
	/**
	 * Every listed permission must pass, and the loop stops at the first failure; an empty list
	 * returns true, so hasPermission(r) with no permissions is true.
	 */
	public boolean checkPermission(Resource<?> resource, boolean mandatory, Permission... permissions) throws PssInternalException {
		for (Permission permission : permissions) {
			if (!checkPermission (permission, resource, mandatory, false)) {
				return false;
			}
		}
		return true;
	}
	public boolean verifyPermission(Permission permission, Resource<?> resource) throws PssInternalException {
		return (checkPermission (permission, resource, true, false));
	}
	// check permissions for resource and all its descendants
	private boolean checkCompletePermission(Permission permission, Resource<?> resource, boolean mandatory) throws PssInternalException {
		boolean permittedOnResource = checkPermission(permission, resource, mandatory, false);
		if (!permittedOnResource) {
			return false;
		}
		
		// Shortcut: when UserRoles reports the whole subtree permitted, no walk is needed.
		if (allDescendantsPermitted(resource, permission)) {
			return true;
		}
		
		// user has permission on parent resource but not on all of its descendants
		LinkedList<Resource<?>> directDescendantResources = resource.getDirectDescendantResources();
		if (directDescendantResources == null) 
			return true;	// resource has no children
		
		// Recurses child by child. For a parent P with children A and B where B is denied, P
		// passes its own check, the shortcut fails, A returns true and B fails its first check, so
		// the result is false.
		for (Resource<?> directDescendantResource : directDescendantResources) {
			if (!checkCompletePermission(permission, directDescendantResource, mandatory)) {
				return false;
			}
		}
		
		return true;
	}
	// return true if user has permission on all descendants of the resource
	private boolean allDescendantsPermitted(Resource<?> resource, Permission permission ) throws PssInternalException {
		return m_userRoles.allDescendantsPermitted(resource, permission);
	}
	/**
	 * Each permission must hold on the whole subtree; an empty list gives true.
	 */
	private boolean checkCompletePermission(Resource<?> resource, boolean mandatory, Permission... permissions) throws PssInternalException {
		for (Permission permission : permissions) {
			if (!checkCompletePermission(permission, resource, mandatory)) {
				return false;
			}
		}
		return true;
	}
	public boolean hasCompletePermission(Resource<?> resource, Permission... permissions) throws PssInternalException {
		return checkCompletePermission(resource, false, permissions);
	}
	public boolean verifyCompletePermission(Resource<?> resource, Permission... permissions) throws PssInternalException {
		return checkCompletePermission(resource, true, permissions);
	}
	public boolean hasCompletePermission(Permission permission, Resource<?> resource) throws PssInternalException {
		return checkCompletePermission(permission, resource, false);
	}
	public boolean verifyCompletePermission(Permission permission, Resource<?> resource) throws PssInternalException {
		return checkCompletePermission(permission, resource, true);
	}
	public LinkedList<Resource<?>> getPermittedResources(Permission permission, ResourceType resourceType) throws PssInternalException {
		return getPermittedResources(permission, resourceType, false);
	}
	public LinkedList<Resource<?>> getCompletePermittedResources(Permission permission, ResourceType resourceType) throws PssInternalException {
		return getPermittedResources(permission, resourceType, true);
	}
	/**
	 * Scans every resource of the type; checkComplete picks which single test runs, so each
	 * resource is added at most once, in the order getResources yields them.
	 */
	private LinkedList<Resource<?>> getPermittedResources(Permission permission, ResourceType resourceType, boolean checkComplete) throws PssInternalException {
		LinkedList<Resource<?>> permittedResources = new LinkedList<Resource<?>>();
		for (Resource<?> resource : resourceType.getResources()) {
			if(!checkComplete && hasPermission(permission, resource)) {
				permittedResources.add(resource);
			}
			if(checkComplete && hasCompletePermission(permission, resource)) {
				permittedResources.add(resource);
			}
		}
		return permittedResources;
	}
	public String getKey() {
		return m_userId;
	}
	/**
	 * Throws NumberFormatException while m_userId is null, that is before add() on a new user.
	 */
	public int getKeyAsInt() {
		return Integer.parseInt(m_userId);
	}
	public String getName() {
		return m_userName;
	}
	/**
	 * Admin is refused before anything is removed. The order is site map, then role links, then
	 * the user row; a missing row ends the method quietly after the first two steps have already
	 * run.
	 */
	public void delete() throws PssInternalException {

		if (adminUser()) {
			throw new InfraException(17819, "this user cannot be deleted, permission denied");
		}

		// delete user site map
		m_userSiteMap.delete();
		
		// delete connection to roles
		m_userRoles.deleteConnectionsFromDb();
		
		DbUser dbUser = DbUser.loadById(m_userId, false);
		if(dbUser == null)
			return;
		
		dbUser.delete();
	}
	/**
	 * Exact, case-sensitive match against the lowercase constant, so it depends on the stored name
	 * being lowercase.
	 */
	public boolean adminUser() {
		if (m_userName == null) return false;
		return m_userName.equals(ADMIN_USER_NAME);
	}
	/**
	 * Case-insensitive match; null input gives false rather than throwing.
	 */
	public boolean name(String userName) {
		if (userName == null) return false;
		return m_userName.equalsIgnoreCase(userName);
	}
	public boolean hasRole(Role role) {
		return m_userRoles.exists(role);
	}
	/**
	 * Compares decrypted plain texts, not cipher texts, so two different encryptions of the same
	 * password match. With mustMatch a mismatch becomes error 17817 carrying the user name;
	 * otherwise it returns false.
	 */
	public boolean password(String passwordEncrypted, boolean mustMatch) throws PssInternalException {
		String decryptedPassword = new I3Encrypt().decrypt(passwordEncrypted);
		String thisDecryptedPassword = new I3Encrypt().decrypt(m_userPasswordEncrypted);
		if (thisDecryptedPassword.equals(decryptedPassword)) return true;
		
		if (mustMatch) {
			InfraException e = new InfraException(17817, "invalid password");
			e.setParameter(USER_NAME_PARAMETER, m_userName);
			
			throw e;
		} else {
			return false;
		}
		
	}
	public String getPassword() {
		return m_userPasswordEncrypted;
	}
	/**
	 * Goes through the Users singleton, while loadByName uses the static Users lookup instead.
	 */
	public static User loadById(String userId) throws PssInternalException {
		
		return Users.getInstance().loadUserById(userId);
	}
	public static User loadById(int userId) throws PssInternalException {
		return loadById(Integer.toString(userId));
	}
	public static User loadByName(String userName) throws PssInternalException {
		
		return Users.loadUserByName(userName, true);
	}
	/**
	 * The two update overloads and owner only delegate to the site map, which is null for a user
	 * not yet added.
	 */
	public void updateSiteMap(int apptierEnvironmentId) throws PssInternalException {
		m_userSiteMap.update(apptierEnvironmentId);
	}
	public boolean owner(int environmentId, String environmentName) throws PssInternalException {
		
		return m_userSiteMap.contains(environmentId, environmentName);
	}
	public boolean updateSiteMap() throws PssInternalException {
		return m_userSiteMap.update();
	}
	/**
	 * Throws 17859 unless the site map grants full view for the given proxy; otherwise it returns
	 * quietly.
	 */
	public void verifyFullSiteMapView(Integer proxyId) throws PssInternalException {
		
		if (!m_userSiteMap.isFullView(proxyId)) {
			throw new InfraException (17859, "you do not have permission to perform this operation.");
		}
	}
	public String getSitemapEnvironmentId(String originalEnvironmentId) throws PssInternalException {
		return m_userSiteMap.getUserEnvironmentId(originalEnvironmentId);
	}
	/**
	 * Passes true so UserRoles treats the check as mandatory; nothing is returned to the caller.
	 */
	public void verifyDelegation(Permission permission, PermissionResourceContext context) throws PssInternalException {
		m_userRoles.checkDelegation(permission, context, true);
	}
	/**
	 * Wraps the roles' summary in a user-permissions-summary element tagged with the user name.
	 */
	public Element getPermissionsSummaryXml() throws PssInternalException {
		Element userPermissionsSummary = new Element("user-permissions-summary").setAttribute("user-name", m_userName);
		userPermissionsSummary.addContent(m_userRoles.getPermissionsSummary());
		return userPermissionsSummary;
	}
	/**
	 * Validates the name against the characters Users allows, inserts the row, then takes the
	 * generated id. The id must exist before the roles are committed and the site map is built,
	 * since both are given this.
	 */
	public void add() throws PssInternalException {
		
		DbField.isValidDbTextField(m_userName, true, Users.getValidChars());
		DbUser user = new DbUser(m_userName, m_userPasswordEncrypted);
		
		user.add();
		
		m_userId = Integer.toString(user.getId());
		
		// add to internal list and commit to db
		m_userRoles.setUserAndCommit(this);
		
		// add site map for this new user
		m_userSiteMap = new UserSiteMap(this);
	}
	/**
	 * Admin cannot be renamed. The new name is lowercased as in the constructor and reaches the
	 * row only when update() runs.
	 */
	public void setName(String userNewName) throws PssInternalException {
		if (adminUser()) {
			throw new InfraException(null, m_userName + " cannot be modified");
		}
		m_userName = EnhancedString.lower(userNewName);
	}
	public void setPasswordEncrypted(String userEncryptedPassword) {
		m_userPasswordEncrypted = userEncryptedPassword;
	}
	/**
	 * Admin may receive only an empty role list; any non-empty list is refused with 17881.
	 * associate true adds the given roles to m_userRoles and false removes them.
	 */
	public void updateRoles(UserRoles userRoles, boolean associate) throws PssInternalException {
		if (adminUser() && !userRoles.getList().isEmpty()) {
			InfraException e = new InfraException(null, "admin roles cannot be modified");
			e.setErrorNumber(17881);
			e.setParameter(USER_NAME_PARAMETER, ADMIN_USER_NAME);
			throw e;
		}
		if (associate) {
			m_userRoles.addToList(userRoles);
		}
		else {
			m_userRoles.deleteFromList(userRoles);
		}
		
	}
	/**
	 * Writes name and password to the row, then re-commits the roles, then tells the site map that
	 * permissions may have changed; roles are updated before the site map is notified.
	 */
	public void update() throws PssInternalException {
		
		DbUser dbUser = DbUser.loadById(m_userId, true);
		
		dbUser.setName(m_userName);
		dbUser.setPassword(m_userPasswordEncrypted);
		dbUser.update();
		
		// update internal list and commit to db
		m_userRoles.setUserAndUpdate(this);
		
		// check permissions to view full site map was not changed
		m_userSiteMap.userPermissionsChanged();
	}
	public HashSet<DbProxy> getProxies() throws PssInternalException {
		return m_userRoles.getRolesProxies();
	}
	public UserRoles getUserRoles() {
		return m_userRoles;
	}
	/**
	 * Proxy membership uses HashSet.contains, so it depends on DbProxy equals and hashCode. Once
	 * the proxy passes, the permission may come from any resource, not one tied to this proxy.
	 */
	public boolean hasPermissionOnAnyResourceSpecificProxy(Permission permission, int proxyId) throws PssInternalException {

		HashSet<DbProxy> proxies = getProxies();
		if (!proxies.contains(DbProxy.loadById(proxyId, true))) {
			return false;
		}
		
		// check permission on any resource
		return hasPermissionOnAnyResource(permission);
	}

	/**
	 * Looks up the technology resource with id "IN" and the proxy's actual DbProxy, then runs the
	 * non-mandatory check.
	 */
	public boolean hasPermissionOnI3TechnologySpecificProxy(Permission permission, int proxyId) throws PssInternalException {
		ResourceTechnology i3TechnologyResource = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById("IN");
		return checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, ((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), false);
	}
	/**
	 * Same lookups with mandatory true; the result is dropped because a denial throws instead.
	 */
	public void verifyPermissionOnI3TechnologySpecificProxy(Permission permission, int proxyId) throws PssInternalException {
		ResourceTechnology i3TechnologyResource = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById("IN");
		checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, ((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), true);
	}
	public boolean hasPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, int proxyId) throws PssInternalException {
		return checkPermissionOnTechnologySpecificProxy(permission, resourceTechnology, ((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), false);
	}
	public boolean verifyPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, int proxyId) throws PssInternalException {
		return checkPermissionOnTechnologySpecificProxy(permission, resourceTechnology, ((ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxyId)).getActualResource(), true);
	}
	/**
	 * A proxy absent from the roles' proxies is not checked further and counts as denied.
	 * Otherwise the context is the proxy resource's full context narrowed to the technology key.
	 * With mandatory, a denial throws 17859 instead of returning false.
	 */
	private boolean checkPermissionOnTechnologySpecificProxy(Permission permission, ResourceTechnology resourceTechnology, DbProxy proxy, boolean mandatory) throws PssInternalException {
		
		HashSet<DbProxy> proxies = getProxies();
		boolean continueChecking = true, permitted = false;
		if (!proxies.contains(proxy)) {
			continueChecking = false;
		}
		
		if (continueChecking) {
			
			// check permission in the context of the proxy and the technology
			ResourceProxy proxyResource = (ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(proxy.getId());
			PermissionResourceContext context = PermissionResourceContext.buildFullContextForResource(proxyResource);
			context.setTechnologyContext(resourceTechnology.getKeyValue());
			permitted = m_userRoles.checkPermissionByContext(permission, context);
		}
		
		if (!permitted && mandatory) {
			throw new InfraException (17859, "you do not have permission to perform this operation.");
		}
		
		return permitted;
	}
	// check user has permissions for all system proxies
	private boolean checkPermissionOnI3TechnologyAllProxies(Permission permission, boolean mandatory) throws PssInternalException {
		ResourceTechnology i3TechnologyResource = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById("IN");
		
		// Every proxy must pass. With mandatory, the first failing proxy throws from the inner
		// check; with no proxies at all the result is true.
		for (DbProxy proxy : DbProxies.loadAll(false)) {
			if (!checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, proxy, mandatory)) {
				return false;
			}
		}
		
		return true;
	}
	public boolean hasPermissionOnI3TechnologyAllProxies(Permission permission) throws PssInternalException {
		
		return checkPermissionOnI3TechnologyAllProxies(permission, false);
	}
	public void verifyPermissionOnI3TechnologyAllProxies(Permission permission) throws PssInternalException {
		
		checkPermissionOnI3TechnologyAllProxies(permission, true);
	}
	// check user has permissions for any system proxy
	private boolean checkPermissionOnI3TechnologyAnyProxy(Permission permission, boolean mandatory) throws PssInternalException {
		ResourceTechnology i3TechnologyResource = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById("IN");
		
		// Inner checks are non-mandatory so a denied proxy does not throw mid-scan. The first
		// permitted proxy returns true, and only after all fail does mandatory throw; with no
		// proxies the result is false or the error.
		for (DbProxy proxy : DbProxies.loadAll(false)) {
			if (checkPermissionOnTechnologySpecificProxy(permission, i3TechnologyResource, proxy, false)) {
				return true;
			}
		}
		
		if (mandatory) {
			throw new InfraException (17859, "you do not have permission to perform this operation.");
		}
		
		return false;
	}
	public boolean hasPermissionOnI3TechnologyAnyProxy(Permission permission) throws PssInternalException {
		
		return checkPermissionOnI3TechnologyAnyProxy(permission, false);
	}
	public void verifyPermissionOnI3TechnologyAnyProxy(Permission permission) throws PssInternalException {
		
		checkPermissionOnI3TechnologyAnyProxy(permission, true);
	}
	// check that user contains the permission on specific resource,
	// or any delegate of this resource which has all the children resources of the original resource.
	public boolean hasPartialPermission(Permission permission, Resource<?> resource) throws PssInternalException {
		// Differs from hasPermission only in passing checkPartial as true to UserRoles.
		return checkPermission(permission, resource, false, true);
	}
	// return true if user has the specified permission in roles of the specified resource type or higher
	// (ignore if a specific resource's permission is denied or allowed)
	public boolean hasPermissionByType(Permission permission, ResourceType resourceType) throws PssInternalException {
		// Roles scoped to this type or a higher one; the first role holding the permission returns
		// true, and an empty list gives false.
		LinkedList<Role> roles = m_userRoles.getListByScopeIncludingHigher(resourceType);
		for (Role role : roles) {
			if (role.containsPermission(permission)) {
				return true;
			}
		}
		
		return false;
	}

}
