package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeTuxedo;

/**
 * Technology manager role whose resources are Tuxedo plus OS.
 */
public class PredefinedRoleTuxedoManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeTuxedo();
   }
 }
