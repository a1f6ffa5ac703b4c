/*
 * Answers and enforces per-user permission checks on typed resources, whose ids may be an int, a
 * string or a Code. An instance holds only a user id, taken either from ExternalLogin after
 * authenticating a name and encrypted password, or directly from a string, an int or the request's
 * login-user-id element. Each check method loops over its permissions and builds a fresh
 * PermissionCheckRequest for each one, varying two boolean flags. The has and check methods return
 * false at the first denial; the verify methods pass true as the first flag and discard the
 * result; the Complete variants pass true as the second flag. Resource listings and any-resource
 * checks go instead through the Users singleton, which reloads the user by id on every call.
 */
package com.sydalia.shared.util.roles.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.roles.core.login.ExternalLogin;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.requestors.PermissionCheckRequest;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class UserPermissionsManager 
{
   /**
    * Sent as the technology resource id by verifyPreciseAdmin.
    */
   public static final String I3_TECHNOLOGY_IDENTIFIER = "IN";
   
   /**
    * Ready-made type/operation pairs that callers pass as the varargs of the check methods; each
    * check sends getType().getValue() and getOperation().getValue() of the pair.
    */
   public static Permission ADMINISTRATE_VIEW = new Permission (PermissionTypes.ADMINISTRATE, PermissionOperations.VIEW);
   public static Permission ADMINISTRATE_EXECUTE = new Permission (PermissionTypes.ADMINISTRATE, PermissionOperations.EXECUTE);
   public static Permission ADMINISTRATE_INSTALL = new Permission (PermissionTypes.ADMINISTRATE, PermissionOperations.INSTALL);
   public static Permission ADMINISTRATE_FULL_CONTROL = new Permission (PermissionTypes.ADMINISTRATE, PermissionOperations.FULL_CONTROL);
   
   public static Permission MONITOR_VIEW = new Permission (PermissionTypes.MONITOR, PermissionOperations.VIEW);
   public static Permission MONITOR_EXECUTE = new Permission (PermissionTypes.MONITOR, PermissionOperations.EXECUTE);
   public static Permission MONITOR_FULL_CONTROL = new Permission (PermissionTypes.MONITOR, PermissionOperations.FULL_CONTROL);
   
   /**
    * Shared resource type objects, fetched once from each type's getInstance(); the getName() of
    * the type passed in becomes the resource type string of every check.
    */
   public static final ResourceTypeInstance RESOURCE_TYPE_INSTANCE = ResourceTypeInstance.getInstance ();
   public static final ResourceTypeApptier RESOURCE_TYPE_APPTIER = ResourceTypeApptier.getInstance ();
   public static final ResourceTypeEnvironment RESOURCE_TYPE_ENVIRONMENT = ResourceTypeEnvironment.getInstance ();
   public static final ResourceTypeTechnology RESOURCE_TYPE_TECHNOLOGY = ResourceTypeTechnology.getInstance ();
   
   /**
    * Set only by the name/password constructor and read only by authenticate(); the user-id
    * constructors leave both fields null.
    */
   private String m_userName = null;
   private String m_passwordEncrypted = null;
   
   /**
    * The id sent with every permission check and used to load the user from Users. The user-id
    * constructors reject null here, but the name/password path stores whatever the login returns.
    */
   private String m_userId = null;
   
   /**
    * Authentication runs inside the constructor, so any exception from authenticate() propagates
    * out of it and no instance is returned.
    */
   public UserPermissionsManager( String userName, String passwordEncrypted) throws PssInternalException
   {
      super();
      m_userName = userName;
      m_passwordEncrypted = passwordEncrypted;
      authenticate ();
   }

   public UserPermissionsManager( String userId) throws PssInternalException
   {
      super();
      m_userId = userId;
      // Only this constructor tests for null; the Element form delegates here and inherits the
      // check, while the int form can never produce null.
      if (m_userId == null)
         throw new InfraException (null, "user id is null");
   }

   public UserPermissionsManager( int userId) throws PssInternalException
   {
      // The int is turned into its decimal text, e.g. 42 becomes "42", and is then handled like
      // any string id.
      this (Integer.toString (userId));
   }

   public UserPermissionsManager( Element request) throws PssInternalException
   {
      // Reads the mandatory login-user-id child text of the request. No password is checked on
      // this path; the id is used as given.
      this (XMLUtility.getChildTextMandatory (request, "login-user-id"));
   }

   private void authenticate () throws PssInternalException
   {
      // Passes true for the encrypted-password flag, with null and 0 in the places where
      // RolesManager.login passes the configured server address and port, plus an extra trailing
      // true.
      ExternalLogin login = new ExternalLogin (m_userName, m_passwordEncrypted, true, null, null, 0, true);
      // The id returned by the login replaces the null left by the field initialiser; every later
      // check and Users lookup depends on it.
      m_userId = login.getUserId ();
   }

   public String getUserId () throws PssInternalException
   {
      return m_userId;
   }

   /**
    * Returns true only if every listed permission passes. The loop stops at the first denial:
    * given MONITOR_VIEW and then MONITOR_EXECUTE, with MONITOR_VIEW denied, the second is never
    * sent. An empty permission list returns true without any check.
    */
   public boolean hasPermission (ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         // A new request object is built for each permission. Both flags are false, which
         // separates this plain boolean query from the verify and Complete variants.
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           Integer.toString (resourceId), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           false
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * Same loop as the int form, but the id comes from getResourceCode, so a null Code is sent as
    * an empty id.
    */
   public boolean hasPermission (ResourceType resourceType, Code resourceCode, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           getResourceCode(resourceCode), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           false
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   // A missing code is checked as an empty resource id.
   private String getResourceCode (Code resourceCode)
   {
      return (resourceCode == null) ? "" : resourceCode.getCode();
   }

   /**
    * The string id is passed on unchanged, including null if the caller gives null.
    */
   public boolean hasPermission (ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           resourceId, 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           false
                                                                           );
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * Like hasPermission, but passes true as the last flag to checkPermission. It still returns
    * false at the first denial and true for an empty permission list.
    */
   public boolean hasCompletePermission (ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           Integer.toString (resourceId), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           true
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * String id passed on unchanged to the same Complete check as the int form.
    */
   public boolean hasCompletePermission (ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           resourceId, 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           true
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }
   
   /**
    * A null Code becomes an empty id through getResourceCode before the Complete check.
    */
   public boolean hasCompletePermission (ResourceType resourceType, Code resourceCode, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           getResourceCode(resourceCode), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           false,
                                                                           true
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * Sends each permission with the first flag true and ignores the return value, so this method
    * never reports a denial itself. The caller only learns of one if checkPermission throws. There
    * is no early exit, so every permission is sent.
    */
   public void verifyPermission (ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       Integer.toString (resourceId), 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       false
                                                       );
      }
   }

   /**
    * Same as the int form, with a null Code sent as an empty id.
    */
   public void verifyPermission (ResourceType resourceType, Code resourceCode, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       getResourceCode(resourceCode), 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       false
                                                       );
      }
   }

   /**
    * Lets the caller choose the first flag. False behaves like hasPermission; true sends the same
    * flag the verify methods use. The boolean result is still returned, with an early exit at the
    * first denial.
    */
   public boolean checkPermission (ResourceType resourceType, Code resourceCode, boolean mandatory ,Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           getResourceCode(resourceCode), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           mandatory,
                                                                           false
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * Int counterpart of the Code form; resourceId is sent as decimal text, e.g. 7 as "7".
    */
   public boolean checkPermission (ResourceType resourceType, int resourceId, boolean mandatory ,Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermission(m_userId, 
                                                                           resourceType.getName (), 
                                                                           Integer.toString(resourceId), 
                                                                           permission.getType().getValue(),
                                                                           permission.getOperation().getValue(),
                                                                           mandatory,
                                                                           false
                                                                           );
         
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * String id passed on unchanged. As in the other verify methods, the result of each check is
    * discarded.
    */
   public void verifyPermission (ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       resourceId, 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       false
                                                       );
      }
   }

   /**
    * Both flags are true, combining the verify behaviour of the first flag with the Complete check
    * of the second. Results are discarded and all permissions are sent.
    */
   public void verifyCompletePermission (ResourceType resourceType, int resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       Integer.toString (resourceId), 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       true
                                                       );
      }
   }

   /**
    * Code form of the complete verify; a null Code is sent as an empty id.
    */
   public void verifyCompletePermission (ResourceType resourceType, Code resourceCode, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       getResourceCode(resourceCode), 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       true
                                                       );
      }
   }

   /**
    * String form of the complete verify; the id is passed on unchanged.
    */
   public void verifyCompletePermission (ResourceType resourceType, String resourceId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         new PermissionCheckRequest ().checkPermission(m_userId, 
                                                       resourceType.getName (), 
                                                       resourceId, 
                                                       permission.getType().getValue(),
                                                       permission.getOperation().getValue(),
                                                       true,
                                                       true
                                                       );
      }
   }

   /**
    * Verifies that the user of the request (its login-user-id) administers the whole product:
    * full control to administrate, completely, on the infrastructure technology.
    */
   public static void verifyPreciseAdmin (Element request) throws PssInternalException
   {
      // Builds a throwaway manager from the request's login-user-id, so no password check happens,
      // then sends one full-control check with both flags true. The method returns normally unless
      // that call throws.
      new UserPermissionsManager (request).verifyCompletePermission (RESOURCE_TYPE_TECHNOLOGY, I3_TECHNOLOGY_IDENTIFIER, ADMINISTRATE_FULL_CONTROL);
   }

   public LinkedList<Resource<?>> getPermittedResources (ResourceType resourceType, Permission permission) throws PssInternalException
   {
      // Loads the user by id on each call rather than caching it. The argument order flips here:
      // permission first, then resource type.
      return Users.getInstance ().loadUserById (m_userId).getPermittedResources (permission, resourceType);
   }

   /**
    * Same lookup as getPermittedResources, but reads the user's Complete listing with the same
    * flipped argument order.
    */
   public LinkedList<Resource<?>> getCompletePermittedResources (ResourceType resourceType, Permission permission) throws PssInternalException
   {
      return Users.getInstance ().loadUserById (m_userId).getCompletePermittedResources (permission, resourceType);
   }

   /**
    * Takes no resource type or id; the loaded user object answers for all of its resources at
    * once.
    */
   public boolean hasPermissionOnAnyResource (Permission permission) throws PssInternalException 
   {
      return Users.getInstance ().loadUserById (m_userId).hasPermissionOnAnyResource (permission);
   }

   /**
    * Identifies the target by technology and proxy id instead of a resource type name. Both flags
    * are false, it stops at the first denial, and an empty list returns true.
    */
   public boolean hasPermissionOnTechnologySpecificProxy (ResourceTechnology technology, int proxyId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermissionOnTechnologySpecificProxy(m_userId, 
                                                                                                    technology, 
                                                                                                    permission.getType().getValue(),
                                                                                                    permission.getOperation().getValue(),
                                                                                                    false,
                                                                                                    false,
                                                                                                    proxyId
                                                                                                    );
         if (!permitted)
            return false;
      }
      return true;
   }

   /**
    * Unlike the other verify methods, this one returns the boolean. It sends the first flag as
    * true, returns false at the first denial, and returns true for an empty permission list.
    */
   public boolean verifyPermissionOnTechnologySpecificProxy (ResourceTechnology technology, int proxyId, Permission... permissions) throws PssInternalException 
   {
      for (Permission permission: permissions)
      {
         boolean permitted = new PermissionCheckRequest ().checkPermissionOnTechnologySpecificProxy(m_userId, 
                                                                                                    technology, 
                                                                                                    permission.getType().getValue(),
                                                                                                    permission.getOperation().getValue(),
                                                                                                    true,
                                                                                                    false,
                                                                                                    proxyId
                                                                                                    );
         if (!permitted)
            return false;
      }
      return true;
   }
}
