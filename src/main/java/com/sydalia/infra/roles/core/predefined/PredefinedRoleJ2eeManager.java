/*
 * Supplies a TechnologyCodeJ2ee instance, from which the inherited getters build this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.types.TechnologyCodeJ2ee;

public class PredefinedRoleJ2eeManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeJ2ee();
   }
 }
