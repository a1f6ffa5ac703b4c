package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

/**
 * request to retrieve list of Agents statuses
 * 
 * 
 */
public class RequestGetAgentsStatus implements InterfaceRequestXml
{
   /** service name */
   public static final String REQUEST_CODE = "get-agents-status";
   /** source proxy parameter name */
   public static final String SOURCE_PROXY = "source-proxy";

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
      Agents allAgents = new Agents();
      allAgents.loadAll();
      String source = message.getChildText(SOURCE_PROXY);
      if (source == null)
         // fine, give all
         response.addContent(allAgents.toXml(false));
      else
      {
         // only the agents of the source proxy
         Agents filteredByProxy = allAgents.filterByProxy(Integer.parseInt(source));
         response.addContent(filteredByProxy.toXml(true));
      }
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
