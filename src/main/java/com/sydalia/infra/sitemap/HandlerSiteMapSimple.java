package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.sla.RequestGetTechnologyApptiers;
import com.sydalia.infra.sitemap.requests.sla.RequestGetTechnologyInstances;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * The Class HandlerSiteMapSimple.
 */
public class HandlerSiteMapSimple extends Handler {
  
  /** The Constant SERVICE_ID. */
  public static final String SERVICE_ID = "in-installer-online";
  
  /**
   * Instantiates a new handler.
   *
   * @throws PssInternalException the pss internal exception
   */
  public HandlerSiteMapSimple() throws PssInternalException {
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
   */
  @Override
  protected void fillRequestsTable() throws PssInternalException {
    // Registers the sla variant of RequestGetTechnologyInstances. HandlerSiteMapProgress maps the
    // same request name to another class, so the service id decides which class runs.
    addRequestType("get-technology-instances", RequestGetTechnologyInstances.class);
    addRequestType("get-technology-apptiers", RequestGetTechnologyApptiers.class);
  }

}
