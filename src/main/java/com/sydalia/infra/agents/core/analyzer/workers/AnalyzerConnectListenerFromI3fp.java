/*
 * Checks whether the listener on the agent's server answers, addressing it by /server_id/ followed
 * by the server id, and adds a listener-down message naming the server when it does not.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerConnectListenerFromI3fp extends AbstractLocalIvpAnalyzer {
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    AgentWithStatus agent = getAgent();

    // For example, server id 7 gives /server_id/7.
    String alias = "/server_id/" + agent.getServer().getId();
    CommunicationVerifier verifier = new CommunicationVerifier();
    if (verifier.isAgentUp(alias)) {
      return;
    }

    UiMessage message = new UiMessage(11587, "listener down");
    message.setParameter("server", agent.getServer().getName());
    addMessage(message);
  }
}
