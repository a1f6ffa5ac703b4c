/*
 * Maps the request names of the "in-sitemap-simple" service to the request classes that serve
 * them, on top of the request handling inherited from ProgressHandler. fillRequestsTable pairs
 * each name string with one class through addRequestType. The names cover the full sitemap view
 * check, instance app tiers and technologies, user entity ids, environment and instance free text,
 * summary level and proxies. Unlike HandlerSiteMapStreaming, this class does not override
 * isStreamingMode, so it keeps the value ProgressHandler gives.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.RequestGetSummaryLevel;
import com.sydalia.infra.sitemap.requests.RequestGetUserSitemapEntitiesIds;
import com.sydalia.infra.sitemap.requests.RequestVerifyFullSitemapView;
import com.sydalia.infra.sitemap.requests.freetext.RequestGetEnvironmentsFreeText;
import com.sydalia.infra.sitemap.requests.freetext.RequestGetInstancesFreeTextValues;
import com.sydalia.infra.sitemap.requests.freetext.RequestSetEnvironmentFreeText;
import com.sydalia.infra.sitemap.requests.freetext.RequestSetInstanceFreeText;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetInstanceAppTiers;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetInstanceAppTiersWithinEnvironment;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetTechnologies;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetTechnologyInstances;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestSetInstanceAppTiers;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetEditProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetFilterProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestSetProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * The Class HandlerSiteMapProgress.
 */
public class HandlerSiteMapProgress extends ProgressHandler {
  
  /** The Constant SERVICE_ID. */
  public static final String SERVICE_ID = "in-sitemap-simple";
  
  /**
   * Instantiates a new handler.
   *
   * @throws PssInternalException the pss internal exception
   */
  public HandlerSiteMapProgress() throws PssInternalException {
    // Only delegates to the ProgressHandler constructor, so the declared PssInternalException can
    // come only from that call.
    super();
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.ProgressHandler#fillRequestsTable()
   */
  @Override
  protected void fillRequestsTable() throws PssInternalException {
    // Each string is the key that selects the class registered beside it, so a renamed key stops
    // matching requests that use the old name.
    addRequestType("verify-full-sitemap-view", RequestVerifyFullSitemapView.class);
    
    addRequestType("get-instance-apptiers", RequestGetInstanceAppTiers.class);
    addRequestType("set-instance-apptiers", RequestSetInstanceAppTiers.class);
    addRequestType("get-technologies", RequestGetTechnologies.class);
    // HandlerSiteMapSimple also registers this name, but there it maps to the sla package's
    // RequestGetTechnologyInstances, not the instancesettings class imported here.
    addRequestType("get-technology-instances", RequestGetTechnologyInstances.class);
    addRequestType("get-instance-apptiers-within-environment", RequestGetInstanceAppTiersWithinEnvironment.class);
    addRequestType("get-user-entities", RequestGetUserSitemapEntitiesIds.class);
    addRequestType("get-environments-free-text-values", RequestGetEnvironmentsFreeText.class);
    addRequestType("get-instances-free-text-values", RequestGetInstancesFreeTextValues.class);
    addRequestType("set-instance-free-text", RequestSetInstanceFreeText.class);
    addRequestType("set-environment-free-text",  RequestSetEnvironmentFreeText.class);
    addRequestType("get-summary-level", RequestGetSummaryLevel.class);
    addRequestType("get-proxies", RequestGetProxies.class);
    addRequestType("get-edit-proxies", RequestGetEditProxies.class);
    addRequestType("get-proxies-filter-list", RequestGetFilterProxies.class);
    addRequestType("set-proxy", RequestSetProxy.class);
  }

}
