package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

/**
 * Technology manager role whose resources are Web plus OS.
 */
public class PredefinedRoleWebManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeWeb();
   }
 }
