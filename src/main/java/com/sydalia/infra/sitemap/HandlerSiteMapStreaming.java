/*
 * Maps the start-point request names of the "in-start-point" service to their request classes and
 * marks the handler as streaming. Like HandlerSiteMapProgress it extends ProgressHandler, but it
 * overrides isStreamingMode to return true unconditionally. fillRequestsTable registers requests
 * for instances, environments, the environment site map and admin environments, along with their
 * filter-list variants.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.environments.RequestGetOriginalEnvironments;
import com.sydalia.infra.sitemap.requests.startpoint.RequestEnvironmentSiteMap;
import com.sydalia.infra.sitemap.requests.startpoint.RequestEnvironments;
import com.sydalia.infra.sitemap.requests.startpoint.RequestEnvironmentsFilterColumn;
import com.sydalia.infra.sitemap.requests.startpoint.RequestInstances;
import com.sydalia.infra.sitemap.requests.startpoint.RequestInstancesFilterColumn;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * The Class HandlerSiteMapStreaming.
 * Handles start point requests in streaming mode.
 */
public class HandlerSiteMapStreaming extends ProgressHandler {
  
  /** The Constant SERVICE_ID. */
  public static final String SERVICE_ID = "in-start-point";
  
  /**
   * Instantiates a new handler.
   *
   * @throws PssInternalException the pss internal exception
   */
  public HandlerSiteMapStreaming() throws PssInternalException {
    super();
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.ProgressHandler#isStreamingMode()
   */
  @Override
  public boolean isStreamingMode() {
    // Constant true, independent of which registered request is being handled.
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.ProgressHandler#fillRequestsTable()
   */
  @Override
  protected void fillRequestsTable() throws PssInternalException {
    // Instance and environment names come in pairs: a list request and its "-filter-list"
    // counterpart, each with its own class.
    addRequestType("get-instances", RequestInstances.class);
    addRequestType("get-instances-filter-list", RequestInstancesFilterColumn.class);
    addRequestType("get-environments", RequestEnvironments.class);
    addRequestType("get-env-site-map", RequestEnvironmentSiteMap.class);
    addRequestType("get-environments-filter-list", RequestEnvironmentsFilterColumn.class);
    // Both admin names, the list and the filter-list, are registered to the same
    // RequestGetOriginalEnvironments class.
    addRequestType("get-admin-environments", RequestGetOriginalEnvironments.class);
    addRequestType("get-admin-environments-filter-list", RequestGetOriginalEnvironments.class);
  }

}
