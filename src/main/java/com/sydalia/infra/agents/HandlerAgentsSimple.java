/*
 * Maps six agent request-type names to the classes that serve them for the in-agents-simple
 * service. The Handler base class fills its table through fillRequestsTable.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.core.tasks.ProxyAgentsUpdater;
import com.sydalia.infra.agents.requests.RequestAgentDetails;
import com.sydalia.infra.agents.requests.RequestGetAgentsScript;
import com.sydalia.infra.agents.requests.RequestGetAgentsStatus;
import com.sydalia.infra.agents.requests.RequestGetLogFileData;
import com.sydalia.infra.agents.requests.RequestPerformAgentRequest;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerAgentsSimple extends Handler
{

  /*
   * do not change
   */  
  public static final String SERVICE_ID = "in-agents-simple";


  public HandlerAgentsSimple() throws PssInternalException
  {
    super();
  }


  protected void fillRequestsTable() throws PssInternalException
  {
    // Each string is the request type clients send, so renaming one breaks callers that use the
    // old name.
    addRequestType("perform-agent-request", RequestPerformAgentRequest.class);
    addRequestType("get-agent-details", RequestAgentDetails.class);
    addRequestType("get-agent-log-file-data", RequestGetLogFileData.class);
    addRequestType("get-agents-script", RequestGetAgentsScript.class);
    // Unlike the other entries, update-agents-cache maps to a core task class rather than to a
    // class in the requests package.
    addRequestType("update-agents-cache", ProxyAgentsUpdater.class);
    addRequestType("get-agents-status", RequestGetAgentsStatus.class);
  }
}
