/*
 * Creates the predefined roles once, controlled by a boolean registry setting.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

public class PredefinedRoles
 {
  public static final String ADD_PREDEFINED_ROLES_SETTING = "/registry/products/infrastructure/roles/settings/add-predefined-roles";

  public static void invoke() throws PssInternalException
   {
    // When the setting is false, nothing is done, so roles are only seeded while it is true.
    if (!QuickRegistry.getValueBoolean(ADD_PREDEFINED_ROLES_SETTING))
     {
      return;
     }

    // Each add skips a role whose name already exists, apart from Precise Manager, which is
    // updated instead. So a rerun after a partial failure is harmless.
    new PredefinedRolePreciseManager().add();
    new PredefinedRolePreciseViewer().add();
    new PredefinedRolePreciseMonitor().add();
    new PredefinedRoleDotNetManager().add();
    new PredefinedRoleDb2Manager().add();
    new PredefinedRoleJ2eeManager().add();
    new PredefinedRoleMqManager().add();
    new PredefinedRoleOsManager().add();
    new PredefinedRoleOracleManager().add();
    new PredefinedRoleOracleApplicationsManager().add();
    new PredefinedRoleOtherManager().add();
    new PredefinedRoleSapManager().add();
    new PredefinedRoleSqlServerManager().add();
    new PredefinedRoleSiebelManager().add();
    new PredefinedRoleStorageManager().add();
    new PredefinedRoleSybaseManager().add();
    new PredefinedRoleSybaseReplicationServerManager().add();
    new PredefinedRoleTuxedoManager().add();
    new PredefinedRoleWebManager().add();

    // The flag is cleared only after every add succeeds, so an exception leaves it true and the
    // next invoke tries again.
    QuickRegistry.setValue(ADD_PREDEFINED_ROLES_SETTING, false);
   }
 }
