package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * request to retrieve list of Agents
 * 
 * 
 */
public class RequestGetAgents implements InterfaceRequestStreaming
{
   /** service name */
   public static final String REQUEST_CODE = "get-agents";

   // manipulate request
   
   // handle request result
   
   /**
    * gets result when returning data as stream
    * @return output stream
    */
   @Override
   public java.io.InputStream getReturnedStream() throws Exception
   {
      return null;
   }

   /**
    * writes streaming result
    */
   @Override
   public void writeStreamingResult(Element request, PrintStream outputStream) throws Throwable
   {
      Agents.getAllByRequest(request).filterByUser(request).listAgents(request, outputStream, false);
   }

}
