/*
 * Supplies a TechnologyCodeSqlServer instance, so the role also gets the TUNE permission from its
 * database parent.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;

public class PredefinedRoleSqlServerManager extends PredefinedRoleDbTechnologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeSqlServer();
   }
 }
