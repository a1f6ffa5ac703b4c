package com.sydalia.shared.util.roles.core.users;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.infra.roles.core.RolesList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class represents the roles assigned to a specific user.
 */
public class UserRoles extends RolesList {
  /**
   * Named query in in_roles.xml that removes every stored link between the user in the "user-id"
   * parameter and that user's roles.
   */
  private static final String DELETE_USER_ROLES_CONNECTION_QUERY = "deleteUserRolesConnection";
  private String m_userId;

  /**
   * Leaves the user id null and does not call init(), so nothing is loaded from the database.
   * verifyDelegation(User) uses such an instance as its skip list.
   */
  public UserRoles() throws PssInternalException {
    m_userId = null;
  }

  /**
   * The id is stored before init() runs, because load() parses m_userId. It must be a decimal
   * integer string.
   */
  public UserRoles(String userId) throws PssInternalException {
    m_userId = userId;
    init();
  }

  @Override
  protected void load() throws PssInternalException {
    // Integer.parseInt throws NumberFormatException on a null or non-numeric id, so load() must
    // not run on an instance built without a user id.
    DbRolesPermissions dbUserRolesPermissions = DbRolesPermissions.loadByUserId(Integer.parseInt(m_userId));

    for (DbRolePermission dbUserRolePermission : dbUserRolesPermissions.getList()) {
      addToList(dbUserRolePermission);
    }
  }

  /**
   * delete all connections made from a user to his roles.
   * 
   * @throws PssInternalException
   *           when failed to delete.
   */
  public void deleteConnectionsFromDb() throws PssInternalException {
    Hashtable<String, String> parameters = new Hashtable<String, String>();
    // Hashtable rejects null values, so a null m_userId fails here with a NullPointerException
    // before the query runs.
    parameters.put("user-id", m_userId);

    try {
      // run query.
      I3DbQuery.runAndCheck(DELETE_USER_ROLES_CONNECTION_QUERY, "in_roles.xml", parameters);
    } catch (RetrieverException e) {
      // The RetrieverException is kept as the cause, and error number 17826 identifies this
      // failure to callers.
      InfraException exception = new InfraException(e, "failed deleting user roles");
      exception.setErrorNumber(17826);
      throw exception;
    }

  }

  /**
   * add all roles to db.
   * 
   * @param user
   *          - user to add roles for.
   * @throws PssInternalException
   *           when can't create roles.
   */
  public void setUserAndCommit(User user) throws PssInternalException {
    // Only adds links and never removes existing ones. To replace the stored roles, use
    // setUserAndUpdate.
    m_userId = user.getKey();
    commit();
  }

  private void commit() throws PssInternalException {
    // add all user roles.
    for (Role role : m_rolesList.values()) {
      // The user row is loaded again for every role. An empty role list writes nothing.
      DbUserRole userRole = new DbUserRole(DbUser.loadById(m_userId, true), DbRole.loadById(role.getKey(), true), true);

      userRole.add();
    }
  }

  /**
   * verify that a user can delegate all his role (takes all permissions in consideration, not just assign permissions).
   * 
   * @param i3user
   *          - user to check.
   * @throws PssInternalException
   *           when forbidden delegation is detected.
   */
  public void verifyDelegation(User i3user) throws PssInternalException {
    // The skip list was never loaded, so every role is verified.
    verifyDelegation(i3user, new UserRoles());
  }

  /**
   * verify that a user can delegate all his role (takes all permissions in consideration, not just assign permissions).
   * 
   * @param i3user
   *          - user to check.
   * @param rolesToSkip
   *          - roles to skip in verification.
   * @throws PssInternalException
   *           when forbidden delegation is detected.
   */
  public void verifyDelegation(User i3user, UserRoles rolesToSkip) throws PssInternalException {
    // A role found in rolesToSkip by exists() is not verified. The first role that throws stops
    // the loop, so later roles go unchecked.
    for (Role role : m_rolesList.values()) {
      if (!rolesToSkip.exists(role)) {
        role.verifyDelegation(i3user);
      }
    }
  }

  /**
   * Set a user and update this to database.
   * 
   * @param user
   *          - user to set and commit.
   * @throws PssInternalException
   *           when failed to delete or update.
   */
  public void setUserAndUpdate(User user) throws PssInternalException {
    // The key must be set before the delete, so that both the delete and the commit act on the new
    // user's links. Delete-then-commit leaves exactly this list's roles stored.
    m_userId = user.getKey();
    deleteConnectionsFromDb();
    commit();
  }

  /**
   * Check if role exists in this list.
   * 
   * @param roleName
   *          - name of role to check.
   * @return true if list contains role with given name false otherwise.
   * @throws PssInternalException
   *           when fail to look for role with given name.
   */
  public boolean existsByName(String roleName) throws PssInternalException {
    for (Role role : m_rolesList.values()) {
      if (role.isName(roleName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check whether a certain permission is listed at one of the roles.
   * 
   * @param permission
   *          Permission to search for.
   * @return True if permission found, false otherwise.
   * @throws PssInternalException
   *           when failed to build permission.
   */
  public boolean containsPermission(Permission permission) throws PssInternalException {
    for (Role role : m_rolesList.values()) {
      if (role.containsPermission(permission)) {
        return true;
      }
    }

    return false;
  }

  /**
   * check permission.
   * 
   * @param permission
   *          - permission to check.
   * @param resource
   *          - resource of corresponding permission.
   * @param mandatory
   *          - true if mandatory.
   * @param checkPartial
   *          - Indicates if we need to check the permission in a hierarchy structure.
   * @return true if has permission false otherwise.
   * @throws PssInternalException
   *           when no permission.
   */
  public boolean checkPermission(Permission permission, Resource<?> resource, boolean mandatory, boolean checkPartial) throws PssInternalException {
    // For the TECHNOLOGY/IN resource only technology-scoped roles are consulted. Every other
    // resource is checked against all roles.
    Collection<Role> roles = getRolesForPermissionsCheck(resource);
 
    for (Role role : roles) {
      // One role granting the permission is enough. Roles are tried in map order and the first
      // grant returns.
      if (role.checkPermission(permission, resource, checkPartial)) {
        return true;
      }
    }

    // The level check avoids building the full permission dump, which walks every role, when FINE
    // logging is off.
    if (RolesLogger.getLogger().isLoggerLevelEnabled(Level.FINE)) {
      RolesLogger.
          getLogger().
          fine("user with id : " + m_userId + " doesn't have permission '" + permission.getKey().toString() + "' on resource '" + resource.getDescription() +
              "'\n\n" + "User permissions are : \n\n" + toStringPermissionsAndResources());
    }

    // A mandatory check never returns false. A denial becomes InfraException 17859.
    if (mandatory) {
      throw new InfraException(17859, "you do not have permission to perform this operation.");
    }

    return false;
  }

  /**
   * get roles for permission checks.
   * 
   * @param resource
   *          - resource to check permissions on.
   * @return all roles for permission checks (all roles or only technology roles).
   * 
   */
  private Collection<Role> getRolesForPermissionsCheck(Resource<?> resource) throws PssInternalException {
    Collection<Role> roles = m_rolesList.values();
    // The resource must equal this exact two-argument production. Any other resource keeps the
    // full role collection.
    if (resource.equals(ResourcesFactory.produce("TECHNOLOGY", "IN"))) {
      roles = getListByScope(ResourcesFactory.produce("TECHNOLOGY"));
    }
    return roles;
  }

  /**
   * Return the permissions and resources of the user in string format.
   * 
   * @return user's permissions and resources.
   */
  private String toStringPermissionsAndResources() throws PssInternalException {
    // Built only for the FINE log message. The string grows with every role's permissions and
    // resources.
    String rolesAndPermissions = "User roles are : \n\n";
    for (Role role : m_rolesList.values()) {
      rolesAndPermissions += "role : " + role.toString() + "\n\n";
      rolesAndPermissions += "role permissions : \n";
      for (Permission permission : role.getPermissions()) {
        rolesAndPermissions += permission.toString() + "\n";
      }
      rolesAndPermissions += "\n";
      rolesAndPermissions += "role resources : \n";
      for (Resource<?> resource : role.getResources()) {
        rolesAndPermissions += resource.getDescription() + "\n";
      }
      rolesAndPermissions += "\n" + "*********************************" + "\n\n";
    }
    return rolesAndPermissions;
  }

  /**
   * returns true if the permission is authorized for all resources under the resource argument.<br>
   * for example, if resource is a TAC, and permission is monitor view will return true if this user can monitor all
   * instances under that TAC.
   * 
   * @param resource
   *          Resource to start descending from
   * @param permission
   *          Permission to look for
   * @return True if all descendants of resource has permission specified.
   * @throws PssInternalException
   *           when can't load resource.
   */
  public boolean allDescendantsPermitted(Resource<?> resource, Permission permission) throws PssInternalException {
    // Each role is judged on its own. Two roles that each cover only part of the descendants do
    // not add up to true.
    for (Role role : m_rolesList.values()) {
      if (role.allDescendantsPermitted(permission, resource)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check whether the user has delegation privileges for the given resource and permission.
   * 
   * @param permission
   *          . the desired delegation permission.
   * @param context
   *          . the resource's context to query whether delegation is allowed on.
   * @param mandatory
   *          . indicates whether an exception should be thrown if the delegation is rejected.
   * @return True if one of the user's roles allows delegating the permission in the given context.
   * @throws PssInternalException
   *           when no permission to delegate.
   */
  public boolean checkDelegation(Permission permission, PermissionResourceContext context, boolean mandatory) throws PssInternalException {
    // Any single role allowing the delegation is enough. Otherwise the outcome depends on
    // mandatory.
    for (Role role : m_rolesList.values()) {
      if (role.checkDelegation(permission, context)) {
        return true;
      }
    }

    if (mandatory) {
      // The description is read once and reused in both the message and the "resource" parameter,
      // so the two always match.
      String description = context.getResource().getDescription();
      InfraException e = new InfraException(null, "forbidden delegation. you do not have permissions to delegate '" + permission.getKey().toString()
          + "' on " + description);
      e.setErrorNumber(17873);
      e.setParameter("permission", permission.getKey().toString());
      e.setParameter("resource", description);
      throw e;
    }

    return false;
  }

  /**
   * Get permission summary for roles of the user.
   * 
   * @return Element of permissions summary including element for each role with detailed permissions under the role.
   * @throws PssInternalException
   *           when fails write the permissions.
   */
  public Element getPermissionsSummary() throws PssInternalException {
    // One child element per role. With no roles, the result is an empty summary element.
    Element rolesPermissions = new Element("roles-permissions-summary");

    for (Role role : m_rolesList.values()) {
      rolesPermissions.addContent(role.getPermissionsSummaryXml());
    }

    return rolesPermissions;
  }

  /**
   * Retrieve the proxies of all the user's roles.
   * 
   * @return set of the DbProxy objects of the user's roles.
   * @throws PssInternalException
   *           when failed to load user roles permissions.
   */
  public HashSet<DbProxy> getRolesProxies() throws PssInternalException {
    // The HashSet collapses a proxy shared by several roles into one entry, as far as DbProxy
    // equality allows.
    HashSet<DbProxy> proxies = new HashSet<DbProxy>();

    for (Role role : m_rolesList.values()) {
      proxies.addAll(role.getProxies());
    }

    return proxies;
  }

  /**
   * Checks if the user has the permission inside the context provided.
   * 
   * @param permission
   *          . the permission to check.
   * @param context
   *          . the context to check the permission in.
   * @return True if user has the permission in the provided context.
   * @throws PssInternalException
   *           when fail to read the resource.
   */
  public boolean checkPermissionByContext(Permission permission, PermissionResourceContext context) throws PssInternalException {
    // Applies the same TECHNOLOGY/IN narrowing as checkPermission, but a denial only returns
    // false, with no log and no exception.
    Collection<Role> roles = getRolesForPermissionsCheck(context.getResource());

    for (Role role : roles) {
      if (role.checkPermission(permission, context)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get the roles permitted at given scope.
   * 
   * @param resourceType
   *          Resource type of roles to retrieve.
   * @return List with the roles at that scope
   * @throws PssInternalException
   *           when fail to look for roles.
   */
  public LinkedList<Role> getListByScope(ResourceType resourceType) throws PssInternalException {
    LinkedList<Role> roles = new LinkedList<Role>();
    for (Role role : m_rolesList.values()) {
      // Exact scope match only. getListByScopeIncludingHigher also admits higher scopes.
      if (role.getResourceType().equals(resourceType)) {
        roles.add(role);
      }
    }
    return roles;
  }

  /**
   * Get the roles permitted at given scope or higher.
   * 
   * @param resourceType
   *          Resource type of roles to retrieve.
   * @return List with the roles at that scope or higher.
   * @throws PssInternalException
   *           when fail to look for roles.
   */
  public LinkedList<Role> getListByScopeIncludingHigher(ResourceType resourceType) throws PssInternalException {
    LinkedList<Role> roles = new LinkedList<Role>();
    for (Role role : m_rolesList.values()) {
      if (role.getResourceType().equalsOrHigher(resourceType)) {
        roles.add(role);
      }
    }
    return roles;
  }

}
