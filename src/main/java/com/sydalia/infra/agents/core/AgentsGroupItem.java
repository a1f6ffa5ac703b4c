/*
 * Pairs an agent with the request used to control it; AgentsController turns each such pair into
 * one AgentController task.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;

public class AgentsGroupItem {
   private AgentBase m_agent;
   private AgentRequest m_request;
   
   public AgentsGroupItem(AgentBase agent, AgentRequest request) 
   {
      m_agent = agent;
      m_request = request;
   }
   
   public AgentBase getAgent() {
      return m_agent;
   }
   
   public AgentRequest getRequest() {
      return m_request;
   }
}
