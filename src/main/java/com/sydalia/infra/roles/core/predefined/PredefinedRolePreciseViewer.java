/*
 * Builds the "Precise Viewer" role, which has only monitor full control over all resources in the
 * TECHNOLOGY scope. The inherited add creates it only when no role has that name.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;

import java.util.LinkedList;

public class PredefinedRolePreciseViewer extends PredefinedRole
 {
  @Override
  protected String getName() throws PssInternalException
   {
    return "Precise Viewer";
   }

  @Override
  protected LinkedList<Permission> getPermissions() throws PssInternalException
   {
    LinkedList<Permission> permissions = new LinkedList<Permission>();

    // This is the only permission, so the role cannot administrate or tune.
    permissions.add(UserPermissionsManager.MONITOR_FULL_CONTROL.getNewByKey());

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
