/*
 * Mirrors LDAP groups and users into the I3 role and user store in a single sync run. syncNow
 * gathers groups and users from every configured domain into name-keyed maps and checks their
 * sizes against registry limits. It then runs three passes in a fixed order: roles, then users,
 * then user-role links, because the link pass looks up roles by name and users from the database,
 * so both must already exist. Each pass deletes I3 entries that have no LDAP counterpart, sparing
 * the admin user and roles that refuse deletion, and adds the missing ones. The admin user is
 * loaded once and used as the acting user for every change.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.login.ldap.core.LdapDomain;
import com.sydalia.infra.login.ldap.core.LdapDomains;
import com.sydalia.infra.login.ldap.core.LdapGroup;
import com.sydalia.infra.login.ldap.core.LdapGroupsFactory;
import com.sydalia.infra.login.ldap.core.LdapUser;
import com.sydalia.infra.login.ldap.core.LdapUserGroup;
import com.sydalia.infra.login.ldap.core.LdapUsersFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LdapToI3SyncService
  {
    
    /**
     * True only while syncNow runs; the finally block resets it even when the sync fails.
     */
    private boolean m_syncing = false;
    /**
     * Acting user passed to every delete and add call made during a sync.
     */
    private User m_adminUser;
    
    
    /**
     * Shared instance handed out by getInstance; main builds a separate one for a single run.
     */
    private static LdapToI3SyncService n_instance;
    
    private LdapToI3SyncService()
    {
    }

    public static void main(String[] args) throws PssInternalException
      {
        new LdapToI3SyncService().syncNow();
      }
    
    public static synchronized LdapToI3SyncService getInstance()
    {
      // Synchronized on the class so concurrent first callers cannot create two instances.
      if (n_instance == null)
         n_instance = new LdapToI3SyncService();
      
      return n_instance;
    }
    
    public void syncNow() throws PssInternalException
      {
        // Checked before the try block, so this exception reaches the caller directly rather than
        // being wrapped below.
        if (!LDAPServices.isUsingLDAPManagment())
           throw new InfraException(null,"LDAP configuration in registry is turned off, check configuration in - /registry/products/infrastructure/login/ldap/");

        
        try
        {
          MainThread.setMainThread(true);
          m_syncing = true;
          // Keys come from each factory's getMap; when two domains yield the same key, the later
          // domain's entry replaces the earlier one.
          Map<String,LdapGroup> groupsList = new  HashMap<String,LdapGroup>();
          Map<String,LdapUser> usersList = new  HashMap<String,LdapUser>();
          LdapDomains domains = LdapDomains.loadAll();
          for (LdapDomain domain : domains.getList())
            {
              groupsList.putAll(LdapGroupsFactory.getGroupsApi().loadByDomain(domain).getMap());
              usersList.putAll(LdapUsersFactory.getUsersApi().loadByDomain(domain).getMap());
            }
          
          
          // Limits are checked before any deletion, so an oversized fetch aborts before the role,
          // user and link passes run.
          verifyMaxGroupsSize(groupsList);
          verifyMaxUserssSize(usersList);
          LdapLogger.getLogger().finer("LDAP Roles fetched - " + groupsList.size());
          LdapLogger.getLogger().finer("LDAP Users fetched - " + usersList.size());
          
          // Roles and users must exist before insertUserGroupsToI3 links them, hence this order.
          handleRoles(groupsList);
          
          handleUsers(usersList);
          
          insertUserGroupsToI3(groupsList);
          m_syncing = false;
          // The cache is cleared only after a successful run; an exception skips this line.
          CacheManager.clearCache(false,true,null);
        }
        catch(Exception e)
        {
          // Any failure, including a limit breach, is logged and rethrown wrapped in
          // InfraException.
          LdapLogger.getLogger().fine("Error in LDAP Sync operation - " + e.getMessage(),e);
          throw new InfraException(e,"Error in LDAP Sync operation");
        }
        finally
        {
        m_syncing = false;
        }
      }
    private void verifyMaxUserssSize(Map<String,LdapUser> usersList) throws PssInternalException
      {
        // The limit is inclusive: with max-users 500, 500 users pass and 501 throw.
        int maxUsers = QuickRegistry.getValueInt("/registry/products/infrastructure/login/ldap/max-users");
        if (usersList.size() > maxUsers)
           throw new InfraException(null,"LDAP sync exceeded the maximum number of users to import - found " + usersList.size() + " expected " + maxUsers);
      }
    
    private void verifyMaxGroupsSize(Map<String,LdapGroup> groupsList) throws PssInternalException
      {
        // Same inclusive test as for users, applied to the group count against max-roles.
        int maxRoles = QuickRegistry.getValueInt("/registry/products/infrastructure/login/ldap/max-roles");
        if (groupsList.size() > maxRoles)
          throw new InfraException(null,"LDAP sync exceeded the maximum number of roles to import - found " + groupsList.size() + " expected " + maxRoles);
      }
    
    private void handleUsers(Map<String,LdapUser> usersList) throws PssInternalException
      {
        // Every I3 user whose name is not a key in the LDAP map is deleted, except the literal
        // "admin" account.
        LinkedList<DbUser> i3Users = DbUsers.loadAll().getList();
        LinkedList<DbUser> i3DeletedUsers = new LinkedList<DbUser>();
        for (DbUser user : i3Users)
              if (!usersList.containsKey(user.getName()) && !user.getName().equals("admin"))
                {
                  Users.getInstance().deleteUser(user.getName(),getAdminUser());
                  i3DeletedUsers.add(user);
                  LdapLogger.getLogger().fine("User '" + user.getName() + "' was deleted from I3 since it was not found in LDAP");
                }
        
        // Deleted users are dropped from the list so inserUsersToI3 compares only against users
        // that still exist.
        i3Users.removeAll(i3DeletedUsers);
        inserUsersToI3(usersList,i3Users);
      }
    
    private void handleRoles(Map<String,LdapGroup> groupsList) throws PssInternalException
      {
        // Roles missing from LDAP are deleted only when canBeDeleted allows it; the others are
        // kept without a log line.
        LinkedList<Role> i3Roles = Roles.getInstance().getList();
        for (Role role : i3Roles)
              if (!groupsList.containsKey(role.getName()) && role.canBeDeleted())
                {
                  Roles.getInstance().deleteRole(role.getName(),getAdminUser());
                  LdapLogger.getLogger().fine("Role '" + role.getName() + "' was deleted from I3 since it was not found in LDAP");
                }
        
        insertGroupsToI3(groupsList);
      }
    
    /**
     * For each LDAP user, scans the remaining I3 users for an exact, case-sensitive match on the
     * login id and adds the user only when no match is found.
     */
    private void inserUsersToI3(Map<String,LdapUser>  usersList, LinkedList<DbUser> i3Users) throws PssInternalException
      {
        for (LdapUser user : usersList.values())
            {
              String userName = user.getUserLoginId();

              boolean userExists = false;
              for (DbUser i3User : i3Users)
                  if (i3User.getName().equals(userName))
                    {
                      userExists = true;
                      break;
                    }
              
              if (!userExists)
                 try 
                   {
                     // New users get an empty role set here; the second argument is the login id
                     // run through I3Encrypt, and role links come later from insertUserGroupsToI3.
                     Users.getInstance().addNewUser(userName,new I3Encrypt().encrypt(userName),new UserRoles(),getAdminUser()); //DO we need to add to group
                     LdapLogger.getLogger().fine("User '" + user.getUserLoginId() + "' was added to I3");
                   } 
                 catch (PssInternalException e)
                   {
                     // A failure for one user is logged and the loop moves on to the next user.
                     LdapLogger.getLogger().config("Error adding User '" + user.getUserLoginId() + "' to I3",e);
                   }
            }
      }
    
    
    /**
     * Creates an I3 role of type TECHNOLOGY with three empty lists for each LDAP group name that
     * getRoleByName does not find; a failed add is logged and skipped.
     */
    private void insertGroupsToI3(Map<String,LdapGroup>  groupsList) throws PssInternalException
      {
        
        for (LdapGroup group : groupsList.values())
              {
                Role role = Roles.getInstance().getRoleByName(group.getGroupName(),false);
                if (role == null)
                  try 
                    {
                      Roles.getInstance().addNewRole(group.getGroupName(),"TECHNOLOGY",new LinkedList(),new LinkedList(),new LinkedList(),getAdminUser());
                      LdapLogger.getLogger().fine("Role '" + group.getGroupName() + "' was added to I3");
                    } 
                  catch (PssInternalException e)
                    {
                      LdapLogger.getLogger().config("Error adding Role '" + group.getGroupName() + "' to I3",e);
                    }
            }
      }
    
    /**
     * Flattens every group's member links into one list; a group with an empty member list adds
     * nothing and is only logged.
     */
    private List<LdapUserGroup> getLdapUserGroups(Map<String,LdapGroup>  groupsList) throws PssInternalException
      {
        List<LdapUserGroup> LdapUserGroups = new ArrayList<LdapUserGroup>();
      
        for (LdapGroup group : groupsList.values())
              {
                if (group.getUserGroups().size() == 0)
                   LdapLogger.getLogger().fine("Role '" + group.getGroupName() + "' was ignored since it has no members in LDAP");
                else
                   LdapUserGroups.addAll(group.getUserGroups());
                    
              }
        
        return LdapUserGroups;
      }

    /**
     * Walks each stored user-role link and looks for an LDAP link with the same group and user
     * names, compared exactly. Unmatched links are deleted unless they belong to the admin user.
     * Matched ones are removed from LdapUserGroups, so on return that list holds only links I3
     * lacks. Example: I3 holds (jdoe, Sales) and (ann, HR) and LDAP holds (jdoe, Sales) and (bob,
     * HR); (ann, HR) is deleted and the list shrinks to (bob, HR).
     */
    private void deleteI3UserRolesNotInLdap(List<DbUserRole> i3UsersRoles, List<LdapUserGroup> LdapUserGroups) throws PssInternalException
      {
        for (DbUserRole i3UserRole : i3UsersRoles)
            {
              boolean found = false;
              LdapUserGroup foundUserRole = null;
              
              for (LdapUserGroup LdapUserGroup : LdapUserGroups)
                  if (i3UserRole.getRole().getName().equals(LdapUserGroup.getGroupName()) &&
                      i3UserRole.getUser().getName().equals(LdapUserGroup.getUserName()))
                    {
                      found = true;
                      foundUserRole = LdapUserGroup;
                      break;
                    }
              
              if (!found)
                 if (!i3UserRole.getUser().getName().equals(getAdminUser().getName()))
                    i3UserRole.delete();
                 else;
              else
                LdapUserGroups.remove(foundUserRole);
            }
      }
    
    /**
     * Users are reloaded here so users added by handleUsers are found. i3UsersRoles is loaded
     * again after unmatched links are deleted.
     */
    private void insertUserGroupsToI3(Map<String,LdapGroup>  groupsList) throws PssInternalException
      {
        LinkedList<DbUser> i3Users = DbUsers.loadAll().getList();
        List<DbUserRole> i3UsersRoles = DbUsersRoles.loadAll().getList();
        List<LdapUserGroup> LdapUserGroups = getLdapUserGroups(groupsList);
        
        deleteI3UserRolesNotInLdap(i3UsersRoles,LdapUserGroups);
        i3UsersRoles = DbUsersRoles.loadAll().getList();

        for (LdapUserGroup ldapUserGroup : LdapUserGroups)
           {
             // Each remaining LDAP link needs both a role found by name and a user found by
             // getUserByName; if either is missing, the link is only logged.
             Role role = Roles.getInstance().getRoleByName(ldapUserGroup.getGroupName(),false);
             if (role != null)
                {
                  DbUser user = getUserByName(i3Users,ldapUserGroup.getUserName());
                  if (user == null)
                      LdapLogger.getLogger().fine("User '" + ldapUserGroup.getUserName() + "' was assosiated to group '" + ldapUserGroup.getGroupName() + "' in LDAP but was not found in I3");
                  else
                    try 
                      {
                        boolean found = false;
                        // A stored link counts as already present when its toString equals this
                        // key pair; for example, user key 7 and role key 3 give "7-3".
                        String newUserRoleId = user.getKey() + "-" + role.getKey();
                        
                        for (DbUserRole userRole : i3UsersRoles)
                           {
                             String userRoleId = userRole.toString();
                             if (userRoleId.equals(newUserRoleId))
                               {
                                 found = true;
                                 break;
                               }
                           }

                        if (!found)
                          {
                            // A one-role UserRoles is committed for just this user; any error is
                            // caught below, so one bad link does not stop the loop.
                            UserRoles userRoles = new UserRoles();
                            userRoles.addToList(role);
                            userRoles.setUserAndCommit(new User(user));
                            LdapLogger.getLogger().fine("User-role '" + user.getName() + "'-'" + role.getName() + "' was added");
                          }
                      }
                    catch (Exception e)
                      {
                        LdapLogger.getLogger().config("Error adding user-role relation",e);
                      }
                }
             else
               LdapLogger.getLogger().fine("Error adding user-role relation, Role '" + ldapUserGroup.getGroupName() + "' was not found in I3");
           }
      }

   
    /**
     * Returns the first user whose name matches exactly, or ignoring case when LDAP is not
     * case-sensitive; returns null when none match.
     */
    private DbUser getUserByName(LinkedList<DbUser> i3Users, String userName) throws PssInternalException
      {
        for (DbUser user : i3Users)
            if (user.getName().equals(userName) || (!LDAPServices.isUseCaseSensitiv()  && user.getName().equalsIgnoreCase(userName)))
               return user;
        
        return null;
      }
    
    private User getAdminUser() throws PssInternalException
      {
        // Looked up by the fixed name "admin" on first use and cached for later calls on this
        // instance.
        if (m_adminUser == null)
           m_adminUser = Users.loadUserByName("admin",false);
        
        return m_adminUser;
      } 
    
    public boolean isSyncing()
      {
        // Reports whether a sync is running on this instance; main's separate instance is not
        // reflected here.
        return m_syncing;
      }
   }
