/*
 * Supplies a TechnologyCodeSiebel instance, from which the inherited getters build this role's
 * name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

public class PredefinedRoleSiebelManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeSiebel();
   }
 }
