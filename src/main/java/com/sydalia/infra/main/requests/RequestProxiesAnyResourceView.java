package com.sydalia.infra.main.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Finds the proxies viewable on any resource <br>
 * and returns them as a rowset
 *
 */
public class RequestProxiesAnyResourceView extends RequestProxiesRowSet {

  /**
   * A separate constant. The inherited REQUEST_TYPE still holds the parent's value.
   */
  public static final String REQUEST_TYPE_OVERRIDE = "get-proxies-rowset-any-resource";

  @Override
  public DbProxies getDbProxies(String userId) throws PssInternalException {

    // Relies on m_language and m_productCode, which the parent doWork sets before calling this.
    return new ProxiesCore(userId, m_language, m_productCode).getViewAnyResourceProxies();

  }

}
