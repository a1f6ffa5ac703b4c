package com.sydalia.infra.upgrade;

import com.sydalia.infra.upgrade.requests.RequestCheckUpgradeComplete;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * 
 * Request handler class which handles connection and requests issued by clients and the return of corresponding
 * answers.
 */
public class HandlerUpgradeSimple extends Handler {

  public static final String SERVICE_ID = "in-upgrade-simple";

  public HandlerUpgradeSimple() throws PssInternalException {
    super();
  }

  /**
   * Method to fill in all the possible request types in the requests map.
   */
  @Override
  protected void fillRequestsTable() throws PssInternalException {
    // Only the upgrade-complete check is registered here, so any other request code sent to this
    // handler has no class to run it.
    addRequestType(RequestCheckUpgradeComplete.REQUEST_CODE, RequestCheckUpgradeComplete.class);
  }
}
