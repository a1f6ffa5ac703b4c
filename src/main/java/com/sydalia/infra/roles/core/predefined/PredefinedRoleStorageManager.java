/*
 * Supplies a TechnologyCodeStorage instance, from which the inherited getters build this role's
 * name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.components.types.TechnologyCodeStorage;
import com.sydalia.infra.setup.core.types.TechnologyCode;

public class PredefinedRoleStorageManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeStorage();
   }
 }
