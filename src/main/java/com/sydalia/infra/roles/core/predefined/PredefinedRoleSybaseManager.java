/*
 * Supplies a TechnologyCodeSybase instance, so the role also gets the TUNE permission from its
 * database parent.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;

public class PredefinedRoleSybaseManager extends PredefinedRoleDbTechnologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeSybase();
   }
 }
