package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

/**
 * request to get agent details.
 * 
 * 
 */
public class RequestAgentDetails implements InterfaceRequestXml
{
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
         
      org.jdom.Element agentRowset = new org.jdom.Element("rowset");
      agentRowset.addContent(agent.toXml(true));
      response.addContent(agentRowset);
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
