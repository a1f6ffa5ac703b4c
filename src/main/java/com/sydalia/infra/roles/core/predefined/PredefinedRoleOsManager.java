/*
 * Manager role for the TechnologyCodeOs technology. It keeps the inherited name and permissions
 * but replaces the resource list.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;

import java.util.LinkedList;

public class PredefinedRoleOsManager extends PredefinedRoleTechologyManager
 {
  @Override
  protected TechnologyCode getTechnologyCode()
   {
    return new TechnologyCodeOs();
   }

  @Override
  protected LinkedList<Resource<?>> getResources() throws PssInternalException
   {
    // The inherited list adds this technology and then the OS technology, which here would put the
    // same resource in twice. So this override lists it once.
    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    resources.add(ResourcesFactory.produce("TECHNOLOGY", new TechnologyCodeOs().getCode()));

    return resources;
   }
 }
