/*
 * Builds apptier resources from every apptier row, deleted ones included, and keeps one singleton
 * for the main thread and one for other threads. A lookup that misses even after the base reload
 * loads the apptier row by id. It then resolves that row's environment through
 * ResourceTypeEnvironment and returns the cached apptier with the same name in that environment.
 * So an uncached apptier id can still map to a cached apptier that matches it by name and
 * environment.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceApptier;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;

import java.util.LinkedList;

public class ResourceTypeApptier extends ResourceType {
  public static final String KEY = "APPTIER";

  private static ResourceTypeApptier m_instanceMain = null;
  private static ResourceTypeApptier m_instanceProxy = null;

  protected ResourceTypeApptier() {
    super(KEY, MainThread.isMainThread());
  }

  @Override
  protected void loadResources() throws PssInternalException {
    LinkedList<EnhancedDbApptier> dbApptiers = DbAppTiers.loadAllIncludeDeleted().getListNotSafe();

    for (EnhancedDbApptier dbAppTier : dbApptiers) {
      ResourceApptier resourceApptier = new ResourceApptier(dbAppTier);
      addResource(resourceApptier);
    }
  }

  @Override
  public Resource<?> getResourceById(String resourceId) throws PssInternalException {
    // Non-mandatory, so a miss falls through to the name-and-environment search instead of
    // throwing.
    Resource<?> apptier = super.getResourceById(resourceId, false);

    if (apptier != null) {
      return apptier;
    }

    EnhancedDbApptier dbApptier = EnhancedDbApptier.loadById(resourceId, true);

    apptier = getOriginalResourceApptier(dbApptier);

    if (apptier == null) {
      InfraException e = new InfraException(17858, "resource does not exist");
      e.setParameter("resource-type", KEY);
      e.setParameter("resource-id", dbApptier.getId());
      throw e;
    }

    return apptier;
  }

  /**
   * The environment lookup maps an uncached environment id to its original id, so the comparison
   * uses an environment the cache holds. Returns the first cached apptier with an equal name and a
   * matching environment id, and does not skip deleted apptiers.
   */
  private Resource<?> getOriginalResourceApptier(EnhancedDbApptier dbApptier) throws PssInternalException {
    ResourceEnvironment originalResourceEnvironment = (ResourceEnvironment) ResourceTypeEnvironment.getInstance().getResourceById(
        dbApptier.getEnvironment().getId());

    synchronized (m_actualResources) {
      for (Resource<?> resource : m_actualResources.values()) {
        ResourceApptier resourceApptier = (ResourceApptier) resource;

        EnhancedDbApptier apptier = resourceApptier.getActualResource();

        if (apptier.getName().equals(dbApptier.getName()) && (apptier.getEnvironment().getId() == originalResourceEnvironment.getActualResource().getId())) {
          return resourceApptier;
        }
      }
    }

    return null;
  }

  /**
   * Loads first, then keeps the non-deleted cached apptiers whose environment id equals the given
   * environment's id.
   */
  public LinkedList<Resource<?>> getApptiersByEnvironment(ResourceEnvironment environment) throws PssInternalException {
    load();

    LinkedList<Resource<?>> apptiers = new LinkedList<Resource<?>>();

    synchronized (m_actualResources) {
      for (Resource<?> resource : m_actualResources.values()) {
        ResourceApptier apptier = (ResourceApptier) resource;

        if (!apptier.isDeleted() && (apptier.getActualResource().getEnvironment().getId() == environment.getActualResource().getId())) {
          apptiers.add(apptier);
        }
      }
    }

    return apptiers;
  }

  @Override
  public boolean equalsOrHigher(ResourceType resourceType) {
    // Ranks equal or higher than apptier and instance types only.
    return (resourceType instanceof ResourceTypeInstance) || (resourceType instanceof ResourceTypeApptier);
  }

  /**
   * Picks the instance that matches the calling thread's side, so the thread flag each instance
   * was built with holds; only the non-main branch locks the class.
   */
  public static ResourceTypeApptier getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeApptier();
      }

      return m_instanceMain;
    }
    else {
      synchronized (ResourceTypeApptier.class) {
        if (m_instanceProxy == null) {
          m_instanceProxy = new ResourceTypeApptier();
        }

        return m_instanceProxy;
      }
    }
  }
  
  @Override
  public String getDescription() throws PssInternalException {
    return "apptiers";
  }
}
