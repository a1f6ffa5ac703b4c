package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * request to control Agents
 * 
 * 
 */
public class RequestControlAgents extends GuiApiProgress
{
   // signal request methods
   
   /**
    * if this request will return it's result during the request progress
    * @return what it return
    */
   @Override
   public boolean returnResultDuringProgress()
   {
      return true;
   }
   
   /**
    * does the business logic of the request
    */
   @Override
   public void performRequest(
      Element request
      , Element i3Response) throws Throwable
   {
      Agents allAgents = Agents.getAllByRequest(request);
      LinkedList<AgentWithStatus> agents = allAgents.getByKeys(request);
      AgentsController agentsController = new AgentsController(request, i3Response, agents, this, false);
      agentsController.handleAgents();
   }
   
}
