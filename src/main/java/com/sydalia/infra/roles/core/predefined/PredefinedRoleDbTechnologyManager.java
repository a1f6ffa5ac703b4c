/*
 * Adds one permission to the inherited technology manager role: full control on the TUNE
 * permission type, placed after the administrate and monitor permissions. Subclasses only choose
 * the technology code.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;

import java.util.LinkedList;

public abstract class PredefinedRoleDbTechnologyManager extends PredefinedRoleTechologyManager
 {
  /**
   * The Precise Monitor role reuses this constant to grant the same TUNE permission.
   */
  public static final String TUNE_PERMISSION_TYPE = "TUNE";

  @Override
  protected LinkedList<Permission> getPermissions() throws PssInternalException
   {
    LinkedList<Permission> permissions = super.getPermissions();

    permissions.add(PermissionsFactory.produce(TUNE_PERMISSION_TYPE, PermissionOperations.FULL_CONTROL.getValue()));

    return permissions;
   }
 }
