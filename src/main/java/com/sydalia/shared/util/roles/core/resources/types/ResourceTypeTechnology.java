/*
 * Builds technology resources from every technology row whose code is not hidden, plus one
 * resource for the system's own code from DbI3System, which is never marked deleted.
 * RegisteredProducts turns each code into a TechnologyCode. Static helpers recognise the hidden
 * codes, which the base lookup redirects to "IN", and the preserved code "IN".
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbI3System;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.types.TechnologyCodePeopleSoft;
import com.sydalia.infra.setup.components.types.TechnologyCodeSapInterPoint;
import com.sydalia.infra.setup.components.types.TechnologyCodeSmartLink;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;

import java.util.LinkedList;

public class ResourceTypeTechnology extends ResourceType {
  public static final String KEY = "TECHNOLOGY";

  private static ResourceTypeTechnology m_instanceMain = null;
  private static ResourceTypeTechnology m_instanceProxy = null;

  protected ResourceTypeTechnology() {
    super(KEY, MainThread.isMainThread());
  }

  @Override
  protected void loadResources() throws PssInternalException {
    LinkedList<DbTechnology> dbTechnologies = DbTechnologies.loadAll().getList();

    for (DbTechnology dbTechnology : dbTechnologies) {
      String technologyCode = dbTechnology.getCode();

      if (!hiddenTechnology(technologyCode)) {
        TechnologyCode technology = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode);
        ResourceTechnology resourceTechnology = new ResourceTechnology(technology, dbTechnology.getIsDeleted());
        addResource(resourceTechnology);
      }
    }

    // Added after the rows. If it shares a key with a row's resource, this entry replaces that
    // one, because the map's put overwrites.
    DbI3System i3System = DbI3System.loadI3System();
    TechnologyCode technology = RegisteredProducts.getInstance().produceTechnologyDynamic(i3System.getCode());
    ResourceTechnology resourceTechnology = new ResourceTechnology(technology, false);
    addResource(resourceTechnology);
  }

  /**
   * Builds a fresh code object for each of the three types on every call and compares it with the
   * string through its equals; any match makes the code hidden.
   */
  public static boolean hiddenTechnology(String technologyCode) {
    return (new TechnologyCodePeopleSoft().equals(technologyCode) || new TechnologyCodeSmartLink().equals(technologyCode) || new TechnologyCodeSapInterPoint()
        .equals(technologyCode));
  }

  public static synchronized ResourceTypeTechnology getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeTechnology();
      }

      return m_instanceMain;
    }
    else {
      if (m_instanceProxy == null) {
        m_instanceProxy = new ResourceTypeTechnology();
      }

      return m_instanceProxy;
    }
  }

  /**
   * Only the exact code "IN" counts. With throwException, that code throws 17853 instead of
   * returning true, and a null code throws NullPointerException from equals.
   */
  public static boolean isPreservedTechnology(String technologyCode, boolean throwException) throws PssInternalException {
    boolean result = false;

    if (technologyCode.equals("IN")) {
      if (throwException) {
        InfraException e = new InfraException(17853, "the technology is a preserved system technology.");
        e.setParameter("technology-code", technologyCode);
        throw e;
      }

      result = true;
    }

    return result;
  }

  @Override
  public boolean equalsOrHigher(ResourceType resourceType) {
    // Ranks at or above every type except the proxy type.
    return (resourceType instanceof ResourceTypeProxy == false);
  }
  
  @Override
  public String getDescription() throws PssInternalException {
    return "technologies";
  }
}
