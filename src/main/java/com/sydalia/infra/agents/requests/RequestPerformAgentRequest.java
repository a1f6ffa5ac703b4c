package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.FactoryAgentRequest;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import org.jdom.Element;

/**
 * perform a live request for a an Agent
 * 
 * 
 */
public class RequestPerformAgentRequest implements InterfaceRequestXml
{
   /** request name */
   public final static String REQUEST_CODE = "perform-agent-request";
   // manipulate request

   /**
    * does the business logic of the request
    * @throws Throwable  when uses it
    */
   @Override
   public void doWork(
      org.jdom.Element message
      , org.jdom.Element response) throws Throwable
   {
      Agents allAgents = Agents.getAllByRequest(message);
      AgentBase agent = allAgents.getAgentByKey(message);
         
      String command = message.getChildText("command");
      AgentRequest agentRequest = new FactoryAgentRequest().produce(command);
      AgentResponse agentResponse = agent.handleRequest(agentRequest, message, null);
      Element responeAsElement = agentResponse.toXml(false);
      response.addContent(responeAsElement);
   }
   
   // handle request result
   
   /**
    * gets result when returning data as stream
    * @return output stream
    * @throws Throwable  when uses it
    */
   @Override
   public java.io.InputStream getReturnedStream() throws Throwable
   {
      return null;
   }

}
