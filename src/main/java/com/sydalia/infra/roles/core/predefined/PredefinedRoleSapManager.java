/*
 * Supplies a TechnologyCodeSap instance, from which the inherited getters derive this role's name
 * and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.types.TechnologyCodeSap;

public class PredefinedRoleSapManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeSap();
   }
 }
