/*
 * Builds environment resources from every environment row, deleted ones included, with one
 * singleton per thread side. A lookup by id that misses loads the row and looks up its original id
 * instead. A lookup by name scans the cache for a non-deleted environment with that name, reloads
 * once on a miss, and only then fails.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;

import java.util.LinkedList;

public class ResourceTypeEnvironment extends ResourceType {
  public static final String KEY = "ENVIRONMENT";

  private static ResourceTypeEnvironment m_instanceMain = null;
  private static ResourceTypeEnvironment m_instanceProxy = null;

  protected ResourceTypeEnvironment() {
    super(KEY, MainThread.isMainThread());
  }

  @Override
  protected void loadResources() throws PssInternalException {
    LinkedList<EnhancedDbEnvironment> dbEnvironments = DbEnvironments.loadAllIncludeDeleted().getList();

    for (EnhancedDbEnvironment dbEnvironment : dbEnvironments) {
      ResourceEnvironment resourceEnvironment = new ResourceEnvironment(dbEnvironment);
      addResource(resourceEnvironment);
    }
  }

  @Override
  public Resource<?> getResourceById(String resourceId) throws PssInternalException {
    Resource<?> environment = super.getResourceById(resourceId, false);

    if (environment != null) {
      return environment;
    }

    // The base lookup here is mandatory, so an id whose original is not cached either throws
    // 17858.
    EnhancedDbEnvironment dbEnvironment = EnhancedDbEnvironment.loadById(resourceId, true);

    return super.getResourceById(dbEnvironment.getOriginalId());
  }

  /**
   * The whole getter is synchronized on the class, so both branches create their instance under
   * the lock.
   */
  public static synchronized ResourceTypeEnvironment getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeEnvironment();
      }

      return m_instanceMain;
    }
    else {
      if (m_instanceProxy == null) {
        m_instanceProxy = new ResourceTypeEnvironment();
      }

      return m_instanceProxy;
    }
  }

  /**
   * Returns the key of the first non-deleted environment whose name matches exactly. With no match
   * it throws 17828 when mandatory, or returns null otherwise, and it never reloads.
   */
  public String getEnvironmentId(String name, boolean mandatory) throws PssInternalException {
    load();

    synchronized (m_actualResources) {
      for (Resource<?> resource : m_actualResources.values()) {
        ResourceEnvironment resourceEnvironment = (ResourceEnvironment) resource;

        if (resourceEnvironment.getEnvironmentName().equals(name) && !resourceEnvironment.isDeleted()) {
          return resourceEnvironment.getKeyValue();
        }
      }
    }

    if (mandatory) {
      InfraException e = new InfraException(17828, "environment does not exist");
      e.setParameter("environment-name", name);
      throw e;
    }
    else {
      return null;
    }
  }

  public Resource<?> getEnvironmentByName(String name, boolean mandatory) throws PssInternalException {
    load();

    // The first pass is non-mandatory so that a miss can reload the cache and retry; only the
    // retry honours mandatory.
    String environmentId = getEnvironmentId(name, false);

    if (environmentId == null) {
      reload(false);
      environmentId = getEnvironmentId(name, mandatory);
    }

    if (environmentId == null) {
      return null;
    }
    else {
      // Calls the overridden getResourceById, so the id found by name also gets the original-id
      // fallback.
      return getResourceById(environmentId);
    }
  }

  @Override
  public boolean equalsOrHigher(ResourceType resourceType) {
    // Ranks equal or higher than environment, apptier and instance types.
    return (resourceType instanceof ResourceTypeInstance) || (resourceType instanceof ResourceTypeApptier) || (resourceType instanceof ResourceTypeEnvironment);
  }

  @Override
  public String getDescription() throws PssInternalException {
    return "environments";
  }
}
