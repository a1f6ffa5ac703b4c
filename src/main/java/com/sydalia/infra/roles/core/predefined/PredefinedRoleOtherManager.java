/*
 * Supplies a TechnologyCodeOther instance, from which the inherited getters build this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;

public class PredefinedRoleOtherManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeOther();
   }
 }
