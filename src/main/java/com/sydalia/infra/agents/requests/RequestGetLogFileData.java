package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

/**
 * get log file data from a specific agent
 * 
 * 
 */
public class RequestGetLogFileData implements InterfaceRequestXml
{
   /**
    * my log file
    */
   private java.io.InputStream m_log;
   
   /**
    * ctor
    */
   public RequestGetLogFileData()
   {
      super();
   }
   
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
         
      String logFileName = message.getChildText("FILE");
      int serverId = XMLUtility.getChildTextMandatoryAsInt(message, "SERVER_ID");
      InputStream serverLog = agent.getLogFile(logFileName, serverId);
      m_log = serverLog;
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
      return m_log;
   }

}
