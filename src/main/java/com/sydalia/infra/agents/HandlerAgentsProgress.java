/*
 * Progress-service handler that registers a single request type, control-agents-init, served by
 * RequestControlAgents.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.requests.RequestControlAgents;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerAgentsProgress extends ProgressHandler
{
  /**
   * Service identifier under which this handler is reached.
   */
  public static final String SERVICE_ID = "in-agents-progress";


  public HandlerAgentsProgress() throws PssInternalException
  {
    super();
  }


  protected void fillRequestsTable() throws PssInternalException
  {
    addRequestType("control-agents-init", RequestControlAgents.class);
  }
}
