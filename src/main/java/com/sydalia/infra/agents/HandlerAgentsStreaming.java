/*
 * Streaming handler for the in-agents-streaming service that registers two request types.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.requests.RequestGetAgents;
import com.sydalia.infra.agents.requests.RequestGetColumnFiltered;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerAgentsStreaming extends Handler
{
  public static final String SERVICE_ID = "in-agents-streaming";


  public HandlerAgentsStreaming() throws PssInternalException
  {
    super();
  }


  /**
   * Always true, so this handler reports streaming mode for both request types it registers.
   */
  public boolean isStreamingMode()
  {
    return true;
  }


  protected void fillRequestsTable() throws PssInternalException
  {
    addRequestType("get-agents", RequestGetAgents.class);
    addRequestType("get-column-list", RequestGetColumnFiltered.class);
  }
}
