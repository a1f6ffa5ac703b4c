/*
 * Supplies a TechnologyCodeOracle instance, so the role also gets the TUNE permission from its
 * database parent.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;

public class PredefinedRoleOracleManager extends PredefinedRoleDbTechnologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeOracle();
   }
 }
