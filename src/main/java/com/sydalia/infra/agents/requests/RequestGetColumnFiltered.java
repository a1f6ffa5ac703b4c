package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * get results for specific agents in a specific column
 * 
 * 
 */
public class RequestGetColumnFiltered implements InterfaceRequestStreaming
{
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
      String columnName = request.getChildText("column-name");
      Agents.getAllByRequest(request).filterByUser(request).listByColumnName(outputStream, request, columnName);
   }

}
