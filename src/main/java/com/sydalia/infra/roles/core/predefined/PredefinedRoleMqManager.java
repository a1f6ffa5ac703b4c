/*
 * Supplies a TechnologyCodeMq instance, from which the inherited getters derive this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeMq;

public class PredefinedRoleMqManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeMq();
   }
 }
