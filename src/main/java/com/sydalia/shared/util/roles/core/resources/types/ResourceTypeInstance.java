/*
 * Builds instance resources from instance–apptier link rows, deleted ones included. Each distinct
 * instance id gets one ResourceInstance, and each non-deleted link is also indexed by apptier id,
 * so listInstancesByApptier can answer from memory after load. There is one singleton per thread
 * side. A static helper builds an XML element of the instances a user can see through a tree
 * rooted at the user's key with the monitor-view permission.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.InterfaceTreeObject;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ResourceTypeInstance extends ResourceType {
  public static final String KEY = "INSTANCE";

  /**
   * Maps an apptier id to its non-deleted links; loadResources fills it and the public clearCache
   * empties it.
   */
  private Map<Integer, List<EnhancedDbInstanceApptier>> m_instanceApptierByAppTierId = new HashMap<Integer, List<EnhancedDbInstanceApptier>>();

  private static ResourceTypeInstance m_instanceMain = null;
  private static ResourceTypeInstance m_instanceProxy = null;

  protected ResourceTypeInstance() {
    super(KEY, MainThread.isMainThread());
  }

  @Override
  protected void loadResources() throws PssInternalException {
    for (EnhancedDbInstanceApptier instanceApptier : DbInstanceAppTiers.loadAllIncludeDeleted()) {
      DbInstance dbInstance = instanceApptier.getInstance();

      // Several link rows can share an instance, so an existing entry keyed by the instance id's
      // decimal string is reused. For example, two links for instance 42 yield one resource under
      // "42", while both links are indexed.
      ResourceInstance instance = (ResourceInstance) m_actualResources.get(Integer.toString(dbInstance.getId()));

      if (instance == null) {
        instance = new ResourceInstance(dbInstance);
        addResource(instance);
      }

      // A deleted link still creates its instance resource but is not indexed by apptier.
      if (!instanceApptier.getIsDeleted()) {
        cacheInstanceApptiers(instanceApptier);
      }
    }
  }

  @Override
  public void clearCache() throws PssInternalException {
    // The base call thread-checks and clears the resources; this override also empties the apptier
    // index so the next load rebuilds it.
    super.clearCache();

    synchronized (m_instanceApptierByAppTierId) {
      m_instanceApptierByAppTierId.clear();
    }

  }

  /**
   * Groups links by apptier id, creating each list the first time its apptier appears.
   */
  private void cacheInstanceApptiers(EnhancedDbInstanceApptier instanceApptier) throws PssInternalException {
    List<EnhancedDbInstanceApptier> instanceApptiers;

    // Create the list if it is the first instance for the apptier
    if ((instanceApptiers = m_instanceApptierByAppTierId.get(instanceApptier.getAppTier().getId())) == null) {
      instanceApptiers = new ArrayList<EnhancedDbInstanceApptier>();
      m_instanceApptierByAppTierId.put(instanceApptier.getAppTier().getId(), instanceApptiers);
    }

    instanceApptiers.add(instanceApptier);
  }

  public static synchronized ResourceTypeInstance getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeInstance();
      }

      return m_instanceMain;
    }
    else {
      if (m_instanceProxy == null) {
        m_instanceProxy = new ResourceTypeInstance();
      }

      return m_instanceProxy;
    }
  }

  /**
   * Static and independent of the cache. Each tree object is cast to I3Instance, and its XML is
   * appended in tree order.
   */
  public static Element listInstancesByEnvironmentsPermissions(User user) throws PssInternalException {
    Element instances = new Element("instances");

    TreeNodeRoot treeRoot = new TreeNodeRoot(user.getKey(), UiLanguage.DEFAULT, UserPermissionsManager.MONITOR_VIEW);

    for (InterfaceTreeObject treeObject : treeRoot.getObjects()) {
      I3Instance instance = (I3Instance) treeObject;

      instances.addContent(instance.toXml());
    }

    return instances;
  }

  /**
   * Reads the index after load without taking its lock. Returns a set, so an instance linked twice
   * to the apptier appears once, and an apptier with no links gives an empty set.
   */
  public Set<DbInstance> listInstancesByApptier(DbAppTier apptier) throws PssInternalException {
    load();
    Set<DbInstance> instances = new HashSet<DbInstance>();
    List<EnhancedDbInstanceApptier> instanceApptiers = m_instanceApptierByAppTierId.get(apptier.getId());

    if (instanceApptiers != null) {
      for (EnhancedDbInstanceApptier instanceApptier : instanceApptiers) {
        instances.add(instanceApptier.getInstance());
      }
    }

    return instances;
  }

  @Override
  public boolean equalsOrHigher(ResourceType resourceType) {
    // Ranks equal or higher than the instance type only.
    return resourceType instanceof ResourceTypeInstance;
  }

  @Override
  public String getDescription() throws PssInternalException {
    return "instances";
  }
}
