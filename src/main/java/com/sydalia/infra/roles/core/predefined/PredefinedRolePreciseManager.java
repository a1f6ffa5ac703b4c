/*
 * Builds the "Precise Manager" role, which holds full control on every registered permission type
 * over all resources, in the inherited TECHNOLOGY scope. Unlike the other predefined roles, it is
 * refreshed when it already exists.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.LinkedList;

public class PredefinedRolePreciseManager extends PredefinedRoleManager
 {
  @Override
  protected String getName()
   {
    return "Precise Manager";
   }

  @Override
  protected LinkedList<Permission> getPermissions() throws PssInternalException
   {
    LinkedList<Permission> permissions = new LinkedList<Permission>();

    // The list is built from the PermissionTypes registry at call time, so types added there are
    // picked up the next time add runs.
    for (PermissionType permissionType : PermissionTypes.getInstance().getList())
     {
      permissions.add(new Permission(permissionType, PermissionOperations.FULL_CONTROL));
     }

    return permissions;
   }

  @Override
  protected LinkedList<Resource<?>> getResources() throws PssInternalException
   {
    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    resources.add(new ResourceAll());

    return resources;
   }

  @Override
  public void add() throws PssInternalException
   {
    // The name is checked here first, and then again inside super.add() when the role is missing.
    Role i3Manager = Roles.getInstance().getRoleByName(this.getName(), false);

    if (i3Manager == null)
     {
      super.add();
     }
    else
     {
      // Replaces the existing role's permissions and resources with the current full set, with an
      // empty third list. Then update stores the change on the role.
      i3Manager.updatePermissionsForce(this.getPermissions(), this.getResources(), new LinkedList<>(), true);
      i3Manager.update();
     }
   }
 }
