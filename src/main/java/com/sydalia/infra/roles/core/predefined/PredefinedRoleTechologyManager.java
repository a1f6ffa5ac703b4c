/*
 * Turns one technology code into a manager role. The role's resources are that technology plus the
 * OS technology, and its name is built from the code's resource text.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;

import java.util.LinkedList;

public abstract class PredefinedRoleTechologyManager extends PredefinedRoleManager
 {
  /**
   * Implementations return a new instance on each call, and both getters below call it.
   */
  protected abstract TechnologyCode getTechnologyCode();

  @Override
  protected LinkedList<Resource<?>> getResources() throws PssInternalException
   {
    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    resources.add(ResourcesFactory.produce("TECHNOLOGY", getTechnologyCode().getCode()));
    // Every technology manager also gets the OS technology as a resource, next to its own.
    resources.add(ResourcesFactory.produce("TECHNOLOGY", new TechnologyCodeOs().getCode()));

    return resources;
   }

  @Override
  protected String getName() throws PssInternalException
   {
    // For example, a resource text of "X" gives the role name "X Manager"; this name is the key
    // that add uses to look up existing roles.
    return getTechnologyCode().getResourceTextSafe() + " Manager";
   }
 }
