/*
 * Keeps an in-memory cache of User objects and fills it on demand from the users table, by id or
 * by lower-cased name. It also creates, updates and deletes users and changes passwords, keeping
 * the cache in step. getInstance hands out one instance for the main thread and a separate one for
 * every other thread, so each side has its own cache. Role and environment changes become named
 * queries from in_roles.xml, optionally followed by a CacheManager clear. Sitemap changes are
 * synced locally and announced to Oracle and DB2 proxies through an InformerRequestor. Every write
 * takes the acting user, so permission and delegation checks run before anything is changed.
 */
package com.sydalia.shared.util.roles.core;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.sync.core.SyncRunner;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.roles.requestors.RolesRequestor;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The purpose of this class is to manage the users in memory. •Contain a
 * collection of users •Can load any user from the users table into the possible
 * users collection. •If the user is not in the memory list, load it. •Can
 * create new user users the user table •Update user - when roles have changed.
 * •Delete user from the users table.
 * 
 **/

public class Users extends RolesRequestor {
	/**
	 * Local sync path handed to SyncRunner by syncSiteMapsToPw.
	 */
	protected static final String SITEMAP_SYNC_PATH = "./products/i3fp/registry/products/infrastructure/roles/sitemap/sync";
	/**
	 * Registry base path; getValidChars reads the permitted-special-characters subtree under it.
	 */
	protected static final String SETTING_SYNC_PATH = "/registry/products/infrastructure/roles/settings";
	public static final String LOGIN_USER_ID_PARAMETER = "login-user-id";
	/**
	 * Non-main-thread instance; created lazily inside the static synchronized getInstance, so it
	 * is built at most once.
	 */
	private static volatile Users m_instanceProxy = null;
	private static volatile Users m_instanceMain = null;
	/**
	 * Cache keyed by User.getKey(); every read and write locks on the map itself, and database
	 * loads run outside that lock. Lookup by id only hits when the given string equals the stored
	 * key, so an id written as "07" misses a user cached under "7" and falls back to the database.
	 */
	private HashMap<String, User> m_users;

	private Users() throws PssInternalException {
		m_users = new HashMap<String, User>();
	}

	/**
	 * Find a user in the predefined I3Users list or the I3Users table and load it
	 * to memory, finaly return the I3User which was asked for by getting the I3User
	 * through it's key.
	 * 
	 * @param userId I3User we search for.
	 * @return the user
	 * @throws PssInternalException if the user cannot be loaded
	 */
	public User loadUserById(String userId) throws PssInternalException {

		return loadUserById(userId, true);
	}

	public User loadUserById(int userId) throws PssInternalException {
		return loadUserById(Integer.toString(userId), true);
	}

	/**
	 * An empty or null id is rejected before any lookup. On a cache miss with mandatory false,
	 * DbUser.loadById may return null; that null is returned to the caller and nothing is cached.
	 */
	private User loadUserById(String userId, boolean mandatory) throws PssInternalException {
		if (userId == null || userId.equals("")) {
			throw new InfraException(null, "cannot load user, given user id is null or empty");
		}
		User user;
		synchronized (m_users) {
			user = m_users.get(userId);
		}
		if (user != null) {
			return user;
		}
		DbUser dbUser = DbUser.loadById(userId, mandatory);
		if (dbUser == null) {
			return null;
		}
		user = new User(dbUser);
		synchronized (m_users) {
			m_users.put(user.getKey(), user);
		}
		return user;
	}

	public static User loadUserByName(String userName, boolean mandatory) throws PssInternalException {
		Users users = Users.getInstance();
		return users.getUserByName(userName, mandatory);
	}

	/**
	 * The name is lower-cased once and used both for the linear scan of cached users and for the
	 * database load. The load always passes false, so this method alone decides the outcome: error
	 * 17844 with the name as parameter when mandatory, otherwise null.
	 */
	private User getUserByName(String userName, boolean mandatory) throws PssInternalException {
		userName = EnhancedString.lower(userName);
		synchronized (m_users) {
			for (User user : m_users.values()) {
				if (user.name(userName)) {
					return user;
				}
			}
		}
		DbUser dbUser = DbUser.loadByName(userName, false);
		if (dbUser != null) {
			User user = new User(dbUser);
			synchronized (m_users) {
				m_users.put(user.getKey(), user);
			}
			return user;
		}
		if (mandatory) {
			InfraException e = new InfraException(17844, "user does not exist");
			e.setParameter("user-name", userName);
			throw e;
		}
		return null;
	}

	/**
	 * A static function which allows other classes to get I3Users instance
	 * according to the running process.
	 */
	public static synchronized Users getInstance() throws PssInternalException {
		if (MainThread.isMainThread()) {
			if (m_instanceMain == null) {
				m_instanceMain = new Users();
			}
			return m_instanceMain;
		}
		if (m_instanceProxy == null) {
			m_instanceProxy = new Users();
		}
		return m_instanceProxy;
	}

	/**
	 * Only empties the cache of the instance for the calling thread's kind; the other instance
	 * keeps its users.
	 */
	public static synchronized void clearCache() throws PssInternalException {
		Users users = Users.getInstance();
		synchronized (users.m_users) {
			users.m_users.clear();
		}

	}

	/**
	 * Loads the whole users table and compares names ignoring case, so "Bob" and "bob" count as
	 * the same user. A match throws error 17842.
	 */
	private void verifyUserNotExist(String userName) throws PssInternalException {
		DbUsers users = DbUsers.loadAll();

		for (DbUser user : users.getList()) {
			if (user.getName().equalsIgnoreCase(userName)) {
				InfraException e = new InfraException(17842, "user already exists");
				e.setParameter("user-name", userName);
				throw e;
			}
		}
	}

	public void deleteRoleUsersConnection(Role role) throws PssInternalException {
		deleteRoleUsersConnection(role, true);
	}

	/**
	 * The dirty marks are built from DbUsersRoles.loadByRole before the delete query runs, so the
	 * role's current user links are still readable when they are collected. The first step never
	 * clears the cache; only the delete step clears it, and only when handleCache is set.
	 */
	public void deleteRoleUsersConnection(Role role, boolean handleCache) throws PssInternalException {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(DbUserRole.ROLE_ID, role.getKey());
		clearCacheAndSetDirtyByOwner(role, false);
		clearCacheAndRunQuery("deleteUsersRoleConnection", parameters, "failed deleting users role connection",
				handleCache, null);

	}

	/**
	 * Adds one setDirtyByOwnerId request per user-role row, with the user id as
	 * ENVIRONMENT_OWNER_ID, and sends the whole batch to focal in a single call. For example, a
	 * role held by three users produces three requests in one send.
	 */
	private void clearCacheAndSetDirtyByOwner(Role role, boolean handleCache) throws PssInternalException {
		LinkedList<DbUserRole> usersRole = DbUsersRoles.loadByRole(role.getKey()).getList();
		QueriesBuilder queriesBuilder = new QueriesBuilder(I3DbQuery.getPoolName(), true);
		for (DbUserRole userRole : usersRole) {
			int userId = userRole.getUser().getId();
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("ENVIRONMENT_OWNER_ID", Integer.toString(userId));
			queriesBuilder.addPreDefinedRequest("set-dirty", "setDirtyByOwnerId", null, null, "in_roles.xml", null, parameters, null);

		}
		queriesBuilder.sendRequestToFocal();
		if (handleCache) {
			CacheManager.clearCache(false, true, null);
		}

	}

	/**
	 * Returns true as soon as any user linked to the role has exactly one role. It returns false
	 * otherwise, including when no user holds the role.
	 */
	public boolean isLastRoleForAnyUser(Role role) throws PssInternalException {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(DbUserRole.ROLE_ID, role.getKey());
		I3DbQuery dbQuery = new I3DbQuery("countNumberOfRolesPerUserByRoleId", "in_roles.xml", parameters);
		while (dbQuery.skipToNextRow()) {
			// Rows are checked in order and the first count equal to 1 ends the scan. For example,
			// counts 3 then 1 return true on the second row. A count that is not numeric throws
			// NumberFormatException.
			if (Integer.parseInt(dbQuery.getCurrentRowColumnValue("USERS_ROLES_COUNT")) == 1) {
				return true;
			}
		}
		return false;
	}

	public void environmentWasDeleted(String environmentName) throws PssInternalException {
		clearCacheAndDeleteEnvironmentFromSiteMaps(environmentName, true);
	}

	public void environmentWasDeletedNoRefresh(String environmentName) throws PssInternalException {
		clearCacheAndDeleteEnvironmentFromSiteMaps(environmentName, false);
	}

	/**
	 * The environment is resolved by name first, because its proxy id scopes the cache clear. The
	 * three deletes run in this order: instance apptiers, then apptiers, then environments. Only
	 * the last one may clear the cache, so a clear happens at most once, after all three succeed.
	 * If one query fails, the later ones do not run.
	 */
	private void clearCacheAndDeleteEnvironmentFromSiteMaps(String environmentName, boolean refreshCache)
			throws PssInternalException {
		ResourceEnvironment environment = (ResourceEnvironment) ResourceTypeEnvironment.getInstance()
				.getEnvironmentByName(environmentName, true);
		int proxyId = environment.getActualResource().getProxy().getId();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("ENVIRONMENT_NAME", environmentName);
		clearCacheAndRunQuery("deleteSiteMapInstancesApptiersByEnvironmentName", parameters,
				"failed deleting sitemap instances apptiers", false, proxyId);
		clearCacheAndRunQuery("deleteSiteMapApptiersByEnvironmentName", parameters, "failed deleting sitemap apptiers",
				false, proxyId);
		clearCacheAndRunQuery("deleteSiteMapEnvironmentsByEnvironmentName", parameters,
				"failed deleting sitemap environments", refreshCache, proxyId);

	}

	public void setDirty(int environmentId) throws PssInternalException {
		setDirty(environmentId, true);
	}

	public void setDirtyNoRefresh(int environmentId) throws PssInternalException {
		setDirty(environmentId, false);
	}

	/**
	 * The proxy is read from the environment row before the update, so the cache clear is limited
	 * to that proxy.
	 */
	private void setDirty(int environmentId, boolean refreshCache) throws PssInternalException {
		int proxyId = DbEnvironment.loadById(environmentId, true).getProxy().getId();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("ENVIRONMENT_ORIGINAL_ID", Integer.toString(environmentId));
		clearCacheAndRunQuery("setDirtyByEnvironmentId", parameters, "failed setting environment as dirty",
				refreshCache, proxyId);
	}

	/**
	 * A RetrieverException is rethrown as InfraException with the given default text. The cache is
	 * cleared only after the query succeeds. A null proxyId is passed to CacheManager unchanged.
	 */
	private void clearCacheAndRunQuery(String queryName, Hashtable<String, String> parameters, String errorDefaultText,
			boolean updateCache, Integer proxyId) throws PssInternalException {
		try {
			I3DbQuery.runAndCheck(queryName, "in_roles.xml", parameters);
			if (updateCache) {
				CacheManager.clearCache(false, true, proxyId);
			}
		} catch (RetrieverException e) {
			InfraException exception = new InfraException(e, errorDefaultText);
			throw exception;
		}
	}

	/**
	 * The local sitemap sync runs whether or not updateSiteMap reported a change. Oracle and DB2
	 * proxies are informed only when it did.
	 */
	public void updateAndSyncSiteMap(User user) throws PssInternalException {
		boolean updated = user.updateSiteMap();
		syncSiteMapsToPw();
		if (updated) {
			informOracleDb2OnChange(user);
		}
	}

	private void informOracleDb2OnChange(User user) throws PssInternalException {
		InformerRequestor requestor = new InformerRequestor();
		HashSet<DbProxy> handledProxies = new HashSet<DbProxy>();
		addInformerParameters(user, requestor, handledProxies);
		requestor.send();

	}

	/**
	 * Looks only at instances the user may view with MONITOR_VIEW and keeps just Oracle and DB2
	 * ones. Each instance is represented by its first proxy. The shared handledProxies set keeps
	 * one request per proxy: two Oracle instances on the same proxy yield a single
	 * USER_SITEMAP_UPDATE. Errors from these requests are suppressed.
	 */
	private void addInformerParameters(User user, InformerRequestor requestor, HashSet<DbProxy> handledProxies)
			throws PssInternalException {
		LinkedList<Resource<?>> resources = user.getPermittedResources(UserPermissionsManager.MONITOR_VIEW,
				ResourceTypeInstance.getInstance());
		for (Resource<?> resource : resources) {
			ResourceInstance instance = (ResourceInstance) resource;
			String instanceTeconology = instance.getActualResource().getTechnology().getCode();
			if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(instanceTeconology)
					|| RegisteredProductDb2.TECHNOLOGY_DB2.equals(instanceTeconology)) {
				@SuppressWarnings("unchecked")
				DbProxy proxy = instance.getResourceProxies().getFirst();
				if (handledProxies.contains(proxy)) {
					continue;
				}
				InformerParameters informerParameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
						InstallationCode.FOCAL.getCode(), instanceTeconology, proxy.getId(),
						"USER_SITEMAP_UPDATE");
				informerParameters.setSuppressError(true);
				requestor.addRequest(informerParameters);
				handledProxies.add(proxy);
			}
		}
	}

	/**
	 * One proxy set and one send cover all the names. Each name is loaded as mandatory, so an
	 * unknown name throws 17844 before any request is sent.
	 */
	public void informOracleDb2OnChange(LinkedList<String> usersNames) throws PssInternalException {
		InformerRequestor requestor = new InformerRequestor();
		HashSet<DbProxy> handledProxies = new HashSet<DbProxy>();
		for (String userName : usersNames) {
			User user = getUserByName(userName, true);
			addInformerParameters(user, requestor, handledProxies);
		}
		requestor.send();
	}

	/**
	 * The main thread never syncs. Other threads sync only when the controller allows
	 * SyncUserSitemap. Otherwise error 17880 is raised, naming the alias of the proxy of the focal
	 * database server.
	 */
	private void syncSiteMapsToPw() throws PssInternalException {

		if (MainThread.isMainThread()) {
			return;
		} else if (Controller.getInstance().canRun("SyncUserSitemap")) {
			SyncRunner syncRunner = new SyncRunner(true, true, false, false);
			syncRunner.setSyncPath(SITEMAP_SYNC_PATH);
			syncRunner.startLocalSync();
			return;
		} else {
			InfraException e = new InfraException(null, "cannot perform user sitemap sync, connection to PW DB failed");
			e.setErrorNumber(17880);
			e.setParameter("node-alias",
					RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb()
					.getServer().getProxy().getAlias());
			throw e;
		}
	}

	public void verifyFullSiteMapView(String userId, Integer proxyId) throws PssInternalException {
		User user = loadUserById(userId);
		user.verifyFullSiteMapView(proxyId);
	}

	public void setDirtyPermissionChanged(Role role) throws PssInternalException {
		setDirtyPermissionChanged(role, true);
	}

	public void setDirtyPermissionChanged(Role role, boolean handleCache) throws PssInternalException {
		clearCacheAndSetDirtyByOwner(role, handleCache);

	}

	public void deleteUser(String userName, User i3user) throws PssInternalException {
		deleteUser(userName, i3user, true);
	}

	/**
	 * Refuses when the acting user matches the name being deleted. The target is then loaded as
	 * mandatory, so an unknown name fails with 17844.
	 */
	public void deleteUser(String userName, User i3user, boolean handleCache) throws PssInternalException {
		if (i3user.name(userName)) {
			InfraException e = new InfraException(17814, "cannot delete user, the user is currently logged in");
			e.setParameter("user-name", userName);
			throw e;
		}
		deleteUser(loadUserByName(userName, true), i3user, handleCache);
	}

	/**
	 * Permission is checked before the null test, so a missing user still requires the acting
	 * user's permission. The database row is deleted before the cache entry is removed.
	 */
	private void deleteUser(User user, User i3user, boolean handleCache) throws PssInternalException {
		Roles.verifyPermision(i3user);
		if (user == null) {
			return;
		}
		user.delete();
		synchronized (m_users) {
			m_users.remove(user.getKey());
		}
		if (handleCache) {
			CacheManager.clearCache(false, true, null);
		}
	}

	public void addNewUser(String userName, String userEncryptedPassword, UserRoles userRoles, User i3user)
			throws PssInternalException {
		addNewUser(userName, userEncryptedPassword, userRoles, i3user, true);
	}

	/**
	 * Checks run before anything is written, in this order: permission, name uniqueness, allowed
	 * characters, role delegation. The new user is cached right after it is added. The cache clear
	 * and the Oracle/DB2 notice happen together, only when handleCache is set.
	 */
	public void addNewUser(String userName, String userEncryptedPassword, UserRoles userRoles, User i3user,
			boolean handleCache) throws PssInternalException {

		Roles.verifyPermision(i3user);
		verifyUserNotExist(userName);
		DbField.isValidDbTextField(userName, true, false, getValidChars());
		userRoles.verifyDelegation(i3user);

		User user = new User(userName, userEncryptedPassword, userRoles);
		user.add();

		synchronized (m_users) {
			m_users.put(user.getKey(), user);
		}

		if (handleCache) {
			CacheManager.clearCache(false, true, null);
			informOracleDb2OnChange(user);
		}
	}

	/**
	 * Compares names case-sensitively but checks existence ignoring case. So renaming "Bob" to
	 * "bob" passes the first test, then finds "Bob" in the table and throws 17842.
	 */
	private boolean canUpdateName(String userName, String userNewName) throws PssInternalException {
		if (userNewName == null || userName.equals(userNewName)) {
			return false;
		}
		DbField.isValidDbTextField(userNewName, true, false, getValidChars());
		verifyUserNotExist(userNewName);
		return true;
	}

	/**
	 * Roles to remove are the existing roles missing from the new list. When nothing is removed
	 * and both lists have the same size, the new list holds the same roles, so it is swapped for
	 * an empty set and updateRoles adds nothing. For example, {A,B} to {B,A} becomes empty, while
	 * {A} to {A,C} keeps the full {A,C}. All checks run before the name, roles or password change.
	 * A single update() then writes everything, and a null password leaves the old one in place.
	 */
	public void updateUser(String userName, String userNewName, String userEncryptedPassword, UserRoles userRoles,
			User i3user, boolean handleCache) throws PssInternalException {

		User user = loadUserByName(userName, true);

		UserRoles userRolesToRemove = new UserRoles();
		LinkedList<Role> updatedRoles = userRoles.getList();
		UserRoles userRolesExisting = user.getUserRoles();
		for (Role role : userRolesExisting.getList()) {
			if (!updatedRoles.contains(role)) {
				userRolesToRemove.addToList(role);
			}
		}
		if (userRolesToRemove.getList().size() == 0 && userRolesExisting.getList().size() == userRoles.getList().size()) {
			userRoles = new UserRoles();
		}

		Roles.verifyPermision(i3user);
		userRoles.verifyDelegation(i3user, user.getUserRoles());
		userRolesToRemove.verifyDelegation(i3user);

		if (canUpdateName(userName, userNewName)) {
			user.setName(userNewName);
		}
		user.updateRoles(userRoles, true);
		user.updateRoles(userRolesToRemove, false);
		if (userEncryptedPassword != null) {
			user.setPasswordEncrypted(userEncryptedPassword);
		}
		user.update();
		if (handleCache) {
			CacheManager.clearCache(false, true, null);
		}
	}

	public void updateUser(int userId, String userNewName, String userEncryptedPassword, UserRoles userRoles,
			User i3user) throws PssInternalException {
		// Resolves the id to the current name and reuses the name-based update, always clearing
		// the cache.
		User user = loadUserById(String.valueOf(userId));
		updateUser(user.getName(), userNewName, userEncryptedPassword, userRoles, i3user, true);
	}

	/**
	 * The logged-in guard compares numeric ids here rather than names. The target is loaded as
	 * non-mandatory, so an id with no row ends in the null return after the permission check.
	 */
	public void deleteUser(int userId, User loggedInUser) throws PssInternalException {
		if (userId == loggedInUser.getKeyAsInt()) {
			InfraException e = new InfraException(17814, "cannot delete user, the user is currently logged in");
			e.setParameter("user-name", loggedInUser.getName());
			throw e;
		}
		deleteUser(loadUserById(Integer.toString(userId), false), loggedInUser, true);
	}

	public void changePassword(User user, String oldPasswordEncrypted, String passwordNewEncrypted)
			throws PssInternalException {

		// The existing check covers the old password. The new value is then compared as encrypted
		// strings, so equal encrypted forms are rejected with 17885.
		user.password(oldPasswordEncrypted, true); // will cause an error if the password
		// is wrong

		if (oldPasswordEncrypted.equals(passwordNewEncrypted)) {
			throw new InfraException(17885, "New password must be diffrent the the old password");
		}

		user.setPasswordEncrypted(passwordNewEncrypted);
		user.update();
	}

	/**
	 * Reads the registry on every call and joins the text of each child element into one character
	 * set. That set is the extra characters DbField allows in user names.
	 */
	public static char[] getValidChars() throws PssInternalException {
		StringBuffer characters = new StringBuffer();
		Element validCharsElement = QuickRegistry.getTree(SETTING_SYNC_PATH + "/permitted-special-characters");
		for (Object o : validCharsElement.getChildren()) {
			characters.append(((Element) o).getValue());
		}
		return characters.toString().toCharArray();
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it freely. It holds only users
	 * cached so far, not the whole table.
	 */
	public LinkedList<User> getList() {
		synchronized (m_users) {
			return new LinkedList<User>(m_users.values());
		}
	}

}
