/*
 * Supplies a TechnologyCodeDotNet instance, from which the inherited getters build this role's
 * name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.dotnet.setup.components.types.TechnologyCodeDotNet;
import com.sydalia.infra.setup.core.types.TechnologyCode;

public class PredefinedRoleDotNetManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeDotNet();
   }
 }
