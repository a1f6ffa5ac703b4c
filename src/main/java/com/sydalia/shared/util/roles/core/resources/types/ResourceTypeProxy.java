/*
 * Builds proxy resources from DbProxies.loadAll(false), with one singleton per thread side and
 * only the base class lookups. Its equalsOrHigher returns true for every argument, so a proxy
 * ranks at or above any resource type.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;

public class ResourceTypeProxy extends ResourceType {
  public static final String KEY = "PROXY";

  private static ResourceTypeProxy m_instanceMain = null;
  private static ResourceTypeProxy m_instanceProxy = null;

  protected ResourceTypeProxy() {
    super(KEY, MainThread.isMainThread());
  }

  @Override
  protected void loadResources() throws PssInternalException {
    for (DbProxy dbProxy : DbProxies.loadAll(false)) {
      addResource(new ResourceProxy(dbProxy));
    }
  }

  /**
   * Synchronized on the class; the thread test picks which of the two instances is created and
   * returned.
   */
  public static synchronized ResourceTypeProxy getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeProxy();
      }

      return m_instanceMain;
    }
    else {
      if (m_instanceProxy == null) {
        m_instanceProxy = new ResourceTypeProxy();
      }

      return m_instanceProxy;
    }
  }

  @Override
  public boolean equalsOrHigher(ResourceType resourceType) {
    return true;
  }

  @Override
  public String getDescription() throws PssInternalException {
    return "proxies";
  }
}
