/*
 * Caches named resources of one kind, keyed by their key value, and fills the cache lazily from a
 * subclass's loadResources the first time load runs. Each instance records whether it was built on
 * the main thread, and verifyOperationMode rejects calls from the other kind of thread, so each
 * subclass keeps one instance per side. A lookup normalises the id, returns a ResourceAny for "?",
 * reloads the whole cache once on a miss, and throws only when a mandatory id is still absent. Two
 * types are equal when their upper-cased names match.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.LinkedList;

abstract public class ResourceType {
  private String m_resourceTypeName;
  private boolean m_loaded;
  protected HashMap<String, Resource<?>> m_actualResources;
  /**
   * Set once at construction; verifyOperationMode compares it with the calling thread.
   */
  private boolean m_createdByMainThread;

  protected ResourceType(String resourceTypeName, boolean createdByMainThread) {
    m_resourceTypeName = EnhancedString.upper(resourceTypeName);
    m_actualResources = new HashMap<String, Resource<?>>();
    m_loaded = false;
    m_createdByMainThread = createdByMainThread;
  }

  protected void verifyOperationMode() throws PssInternalException {
    if (m_createdByMainThread && !MainThread.isMainThread()) {
      InfraException e = new InfraException(null, "This must be run as main thread, might cause data inconsistencies");
      throw e;
    }
    else if (!m_createdByMainThread && MainThread.isMainThread()) {
      InfraException e = new InfraException(null, "This must not be run as main thread, might cause data inconsistencies");
      throw e;
    }
  }

  /**
   * Loads at most once until clearCache resets the flag. The check and the loadResources call
   * share the map's lock, so two first callers do not both load. With verifyMode false, a caller
   * that has already checked the thread skips the check.
   */
  protected void load(boolean verifyMode) throws PssInternalException {
    if (verifyMode) {
      verifyOperationMode();
    }

    synchronized (m_actualResources) {
      if (!m_loaded) {
        loadResources();
        m_loaded = true;
      }
    }
  }

  public void load() throws PssInternalException {
    load(true);
  }

  public abstract String getDescription() throws PssInternalException;

  protected abstract void loadResources() throws PssInternalException;

  public abstract boolean equalsOrHigher(ResourceType resourceType);

  /**
   * Get the resource type name
   * 
   * @return the name
   */
  public String getName() {
    return m_resourceTypeName;
  }

  protected void addResource(Resource<?> resource) throws PssInternalException {
    m_actualResources.put(resource.getKeyValue(), resource);
  }

  /**
   * Passes false to load because clearCache has already run the thread check, if one was asked
   * for.
   */
  protected void reload(boolean verifyMode) throws PssInternalException {
    clearCache(verifyMode);
    load(false);
  }

  protected void clearCache(boolean verifyMode) throws PssInternalException {
    if (verifyMode) {
      verifyOperationMode();
    }

    synchronized (m_actualResources) {
      m_loaded = false;
      m_actualResources.clear();
    }
  }

  public void clearCache() throws PssInternalException {
    clearCache(true);
  }

  public Resource<?> getResourceById(Code code) throws PssInternalException {
    String id = null;

    if (code != null) {
      id = code.getCode();
    }

    return getResourceById(id);
  }

  /**
   * Null, empty and hidden technology codes are all looked up as "IN". A miss triggers one full
   * reload inside the lock, so a resource added since the last load is found by the second get.
   * That reload skips the thread check.
   */
  protected Resource<?> getResourceById(String resourceId, boolean mandatory) throws PssInternalException {
    load();

    if ((resourceId == null) || (resourceId.equals("")) || (ResourceTypeTechnology.hiddenTechnology(resourceId))) {
      resourceId = "IN";
    }

    if (resourceId.equals("?")) {
      return new ResourceAny();
    }

    Resource<?> resource;

    synchronized (m_actualResources) {
      resource = m_actualResources.get(resourceId);

      if (resource == null) {
        reload(false);
        resource = m_actualResources.get(resourceId);
      }
    }

    // With mandatory false, a missing id returns null instead of throwing error 17858.
    if ((resource == null) && mandatory) {
      InfraException e = new InfraException(17858, "resource does not exist");
      e.setParameter("resource-type", m_resourceTypeName);
      e.setParameter("resource-id", resourceId);
      throw e;
    }
    else {
      return resource;
    }
  }

  public Resource<?> getResourceById(String resourceId) throws PssInternalException {
    return getResourceById(resourceId, true);
  }

  public Resource<?> getResourceById(int resourceId) throws PssInternalException {
    return getResourceById(Integer.toString(resourceId));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ResourceType) {
      ResourceType other = (ResourceType) obj;

      return m_resourceTypeName.equals(other.m_resourceTypeName);
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return m_resourceTypeName.hashCode();
  }

  /**
   * Get the list of known resources
   * 
   * @return resources collection
   */
  public LinkedList<Resource<?>> getResources() throws PssInternalException {
    boolean verifyMode = true;

    // An empty cache is reloaded with the thread check, so the later check is skipped rather than
    // run twice. Deleted resources stay cached but are left out of the returned list.
    if ((m_actualResources == null) || m_actualResources.isEmpty()) {
      reload(verifyMode);
      verifyMode = false;
    }

    if (verifyMode) {
      verifyOperationMode();
    }

    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    synchronized (m_actualResources) {
      for (Resource<?> resource : m_actualResources.values()) {
        if (!resource.isDeleted()) {
          resources.add(resource);
        }
      }
    }

    return resources;
  }

  /**
   * Removes the resource from this type's cache, then recurses into each direct descendant through
   * that descendant's own type. An id that is not cached returns at once, which also ends the
   * recursion.
   */
  public void removeResourceIncludingDecendants(String resourceId) throws PssInternalException {
    load();

    Resource<?> resource = m_actualResources.remove(resourceId);

    if (resource == null) {
      return;
    }

    LinkedList<Resource<?>> descendants = resource.getDirectDescendantResources();

    for (Resource<?> descendant : descendants) {
      descendant.getType().removeResourceIncludingDecendants(descendant.getKeyValue());
    }
  }

  @Override
  public String toString() {
    return m_resourceTypeName;
  }
}
