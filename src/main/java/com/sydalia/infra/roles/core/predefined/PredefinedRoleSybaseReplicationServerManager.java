/*
 * Supplies a TechnologyCodeSybaseReplicationServer instance, from which the inherited getters
 * build this role's name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

public class PredefinedRoleSybaseReplicationServerManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeSybaseReplicationServer();
   }
 }
