/*
 * Supplies a TechnologyCodeOa instance, from which the inherited getters build this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;

public class PredefinedRoleOracleApplicationsManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeOa();
   }
 }
