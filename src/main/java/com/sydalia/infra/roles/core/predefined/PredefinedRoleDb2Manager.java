/*
 * Supplies a TechnologyCodeDb2 instance, from which the inherited getters derive this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.db2.setup.components.types.TechnologyCodeDb2;
import com.sydalia.infra.setup.core.types.TechnologyCode;

public class PredefinedRoleDb2Manager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeDb2();
   }
 }
