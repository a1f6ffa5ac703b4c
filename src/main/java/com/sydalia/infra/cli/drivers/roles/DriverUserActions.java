/*
 * Reads the XML file named by the "roles-parametersfile" argument and adds, edits or deletes users
 * through the shared Users service. doWorkOnMainJvm treats a root with no "user" children as one
 * user definition. Otherwise it processes each child in turn and collects failures, so one bad
 * entry does not stop the rest. handleUser dispatches on the action code and records added user
 * names in m_addedUsers. handleCache then clears caches and passes that list to Users once, after
 * all entries are handled.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Handle users actions (add,delete, edit).
 */
public class DriverUserActions extends DriverRunThroughMainLocally {

   /** user complex element */
   public static final String USER = "user";
   /** new name to give to the user */
   public static final String USER_NEW_NAME = "user-new-name";
   /** user new password */
   public static final String USER_CLEAR_PASSWORD = "user-clear-password";
   /** user new encrypted password */
   public static final String USER_ENCRYPTED_PASSWORD = "user-encrypted-password";
   /** Roles of the user complex element */
   public static final String USER_ROLES = "user-roles";
   /** action code, add,delete or edit */
   public static final String ACTION = "action";

   // action codes
   /** add user */
   public static final String ACTION_ADD = "add";
   /** edit existing user */
   public static final String ACTION_EDIT = "edit";
   /** delete user */
   public static final String ACTION_DELETE = "delete";

   /**
    * Lower-cased names of users added in this run. A delete in the same run removes the name
    * again, so a user added and then deleted is not passed to Users in handleCache.
    */
   private LinkedList<String> m_addedUsers = new LinkedList<String>();

   /**
    * {@inheritDoc}
    */
   @Override
   protected void addValidArguments() throws PssInternalException {
      // The file named here is requested as mandatory in doWorkOnMainJvm.
      getArguments().addValidArgument("roles-parametersfile");

      super.addValidArguments();

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void doWorkOnMainJvm() throws PssInternalException {
      String parametersFile = getArguments().getArgument("roles-parametersfile", true);
      Element root = new XmlBuilder(parametersFile).getRoot();

      // assume the XML contains multiple users
      List<?> children = root.getChildren(USER);
      // if the XML supposed to hold only one user
      if (children == null || children.size() == 0) {
         // The root itself holds the single user's parameters. A failure here propagates at once,
         // so handleCache is not reached.
         handleUser(root);
         handleCache();
      } else {
         boolean hadFailures = false;
         // Counts entries from one, incremented before handleUser. If the third child fails, its
         // error is recorded with index 3.
         int actionIndex = 0;
         LinkedList<String> errors = new LinkedList<String>();
         for (Object userParameters : children) {
            try {
               actionIndex++;
               handleUser((Element) userParameters);
            } catch (PssInternalException e) {
               CliLogger.getLogger().fine("handling user failed, see log file for more details.");
               CliLogger.getLogger().warning("1002301", e);
               // Keeps the index, the failing element, the "user-name" key and the exception so
               // the final exception can list every failed entry.
               DriverRoleActions.addError(errors, actionIndex, (Element) userParameters, "user-name", e);
               hadFailures = true;
               CliLogger.getLogger().fine("continuing to the next user...");
            }
         }
         
         // Runs after the loop even when some entries failed, so the changes that did succeed have
         // caches cleared and added users reported before the aggregate exception is thrown.
         handleCache();
         
         if (hadFailures) {
            // One exception, error 17861, is raised for all failures and carries the collected
            // error list. Logging is turned off on it because each failure was already logged as a
            // warning in the loop.
            InfraException e = new InfraException(null, "there were problems handling some of the users, see log file for more details.");
            e.setErrorNumber(17861);
            e.setParameter("errors", DriverRoleActions.getErrors(errors));
            e.setPerformLog(false);
            throw e;
         }
      }
   }

   private void handleUser(Element userParameters) throws PssInternalException {
      SetupParameters parameters = new SetupParameters(userParameters);

      String action = parameters.getParameterValue(ACTION, true);
      String userName = parameters.getParameterValue("user-name", true);

      // The lower-cased name is used for the LDAP check, the log lines and m_addedUsers. The add,
      // edit and delete methods read "user-name" again from the parameters.
      userName = EnhancedString.lower(userName);

      // Under LDAP management only an edit of an admin user passes. Any other action, or an edit
      // of a non-admin user, raises error 17869. Because of short-circuiting, the user is loaded
      // only for edit actions.
      if (LDAPServices.isUsingLDAPManagment()) {
         // allow editing the admin user only
         if (!action.equals(ACTION_EDIT) || !User.loadByName(userName).adminUser()) {
            InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot perform users related operations via CLI.");
            e.setErrorNumber(17869);
            throw e;
         }
      }

      CliLogger.getLogger().fine("handling user '" + userName + "', performing " + action + " user...");
      // The action is matched case-sensitively against "add", "edit" and "delete". Anything else
      // raises error 17867 with the action attached.
      if (action.equals(ACTION_ADD)) {
         addUser(parameters);
         m_addedUsers.add(userName);
      } else if (action.equals(ACTION_EDIT)) {
         editUser(parameters);
      } else if (action.equals(ACTION_DELETE)) {
         deleteUser(parameters);
         m_addedUsers.remove(userName);
      } else {
         InfraException e = new InfraException(null, "unknown action.");
         e.setErrorNumber(17867);
         e.setParameter("action", action);
         throw e;
      }

      CliLogger.getLogger().fine(action + " user '" + userName + "' done.");

   }

   /**
    * Called exactly once per run on both paths of doWorkOnMainJvm, after all users are handled.
    */
   private void handleCache() throws PssInternalException {
      //clear caches
      CacheManager.clearCache(false, true, null);
      
      // handle oracle/db2 role issues
      Users.getInstance().informOracleDb2OnChange(m_addedUsers);
   }

   /**
    * edit an existing user
    */
   private void editUser(SetupParameters parameters) throws PssInternalException {
      String userName = parameters.getParameterValue("user-name", true);
      // New name and password are optional, so either may be null when passed to updateUser.
      String userNewName = parameters.getParameterValue(USER_NEW_NAME, false);
      String userEncryptedPassword = getPassword(parameters, false);
      // When "user-roles" is absent, an empty UserRoles is passed.
      UserRoles userRoles = new UserRoles();

      ComplexParameter userRolesDefinition = parameters.getParameterVerifyComplex(USER_ROLES, false);
      if (userRolesDefinition != null) {
         handleUserRoles(userRoles, userRolesDefinition);
      }

      Users.getInstance().updateUser(userName, userNewName, userEncryptedPassword, userRoles, getUser(), false);
   }

   /**
    * The acting user is loaded from the mandatory "i3-user" argument on every call and passed as
    * the performer to each Users operation.
    */
   private User getUser() throws PssInternalException {
      return User.loadByName(getArguments().getArgument("i3-user", true));
   }

   /**
    * add a new user
    */
   private void addUser(SetupParameters parameters) throws PssInternalException {
      String userName = parameters.getParameterValue("user-name", true);
      // Unlike edit, a password is mandatory here, so a missing one raises error 17870 before the
      // user is created.
      String userEncryptedPassword = getPassword(parameters, true);
      UserRoles userRoles = new UserRoles();

      ComplexParameter userRolesDefinition = parameters.getParameterVerifyComplex(USER_ROLES, false);
      if (userRolesDefinition != null) {
         handleUserRoles(userRoles, userRolesDefinition);
      }

      Users.getInstance().addNewUser(userName, userEncryptedPassword, userRoles, getUser(), false);
   }

   /**
    * Each sub-parameter is resolved to a Role through its mandatory "role-name" attribute and
    * appended in definition order.
    */
   private void handleUserRoles(UserRoles userRoles, ComplexParameter userRolesDefinition) throws PssInternalException {
      for (ComplexSubParameter roleDefinition : userRolesDefinition.getSubParameters()) {

         Role role = getRole(roleDefinition);

         userRoles.addToList(role);

      }

   }

   private Role getRole(ComplexSubParameter roleDefinition) throws PssInternalException {
      String roleName = roleDefinition.getAttributeValue("role-name", true);

      return Roles.getInstance().getRoleByName(roleName, true);
   }

   /**
    * An encrypted password, when given, is returned unchanged and any clear one is ignored.
    * Otherwise a clear password is encrypted with I3Encrypt. If neither is given, the result is
    * null when optional, or error 17870 when mandatory.
    */
   private String getPassword(SetupParameters parameters, boolean mandatory) throws PssInternalException {
      String password = parameters.getParameterValue(USER_ENCRYPTED_PASSWORD, false);
      if (password != null) {
         return password;
      }

      password = parameters.getParameterValue(USER_CLEAR_PASSWORD, false);
      if (password == null && mandatory) {

         InfraException e = new InfraException(null, "'" + USER_ENCRYPTED_PASSWORD + "' or '" + USER_CLEAR_PASSWORD + "' must be specified");
         e.setErrorNumber(17870);
         e.setParameter("user-password", USER_ENCRYPTED_PASSWORD);
         e.setParameter("user-clear-password", USER_CLEAR_PASSWORD);
         throw e;
      }

      if (password != null) {
         password = new I3Encrypt().encrypt(password);
      }

      return password;
   }

   /**
    * delete an existing user
    */
   private void deleteUser(SetupParameters parameters) throws PssInternalException {
      String userName = parameters.getParameterValue("user-name", true);
      Users.getInstance().deleteUser(userName, getUser(), false);
   }

   /**
    * @return always false.
    */
   @Override
   protected boolean isPermissionsCheckRequired() {
      return false;
   }

}
