/*
 * Base for manager roles. It grants full control to administrate and to monitor, and it puts the
 * role in the TECHNOLOGY scope. Subclasses provide the name and the resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.LinkedList;

public abstract class PredefinedRoleManager extends PredefinedRole
 {
  @Override
  protected LinkedList<Permission> getPermissions() throws PssInternalException
   {
    // Each call builds a new list, so a subclass can append to it without changing the list of any
    // other role.
    LinkedList<Permission> permissions = new LinkedList<Permission>();

    permissions.add(UserPermissionsManager.ADMINISTRATE_FULL_CONTROL.getNewByKey());
    permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());

    return permissions;
   }

  @Override
  protected String getScope()
   {
    return "TECHNOLOGY";
   }
 }
