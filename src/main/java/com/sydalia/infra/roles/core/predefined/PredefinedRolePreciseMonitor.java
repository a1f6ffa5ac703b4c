/*
 * Builds the "Precise Monitor" role, which has full control to monitor and to tune over all
 * resources. It uses the inherited add, so the role is only created when missing.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;

import java.util.LinkedList;

public class PredefinedRolePreciseMonitor extends PredefinedRole
 {
  @Override
  protected String getName() throws PssInternalException
   {
    return "Precise Monitor";
   }

  @Override
  protected LinkedList<Permission> getPermissions() throws PssInternalException
   {
    LinkedList<Permission> permissions = new LinkedList<Permission>();

    // These match the Precise Viewer permissions, plus the TUNE permission below.
    permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());

    // Reuses the TUNE type constant so this role and the database manager roles name the same
    // permission type.
    permissions.add(PermissionsFactory.produce(PredefinedRoleDbTechnologyManager.TUNE_PERMISSION_TYPE, PermissionOperations.FULL_CONTROL.getValue()));

    return permissions;
   }

  @Override
  protected LinkedList<Resource<?>> getResources() throws PssInternalException
   {
    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    // ResourceAll covers all resources instead of naming one technology.
    resources.add(new ResourceAll());

    return resources;
   }

  @Override
  protected String getScope()
   {
    return "TECHNOLOGY";
   }
 }
