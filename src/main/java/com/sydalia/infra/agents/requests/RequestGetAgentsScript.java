package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.AgentsScriptBuilder;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * an agents related action item script request.
 * 
 * 
 */
public class RequestGetAgentsScript extends MainRedirectedRequest
{
   /** the request's code */
   public static final String REQUEST_CODE = "get-agents-script";
   
   /**
    * the methods for every request to be implemented in the specific request. it will be
    * called when the request is allowed to do its thing
    * 
    * @throws PssInternalException  when any problem occurs
    */
   @Override
   protected void realDoWork(
      int sendingProxyId
      , org.jdom.Element request
      , org.jdom.Element response) throws PssInternalException
   {
      // what we have
      String serverName = XMLUtility.getChildTextMandatory(request,"server-name");
      String operation = XMLUtility.getChildTextMandatory(request,"operation");
      
      DbProxy proxy = DbProxy.loadById(sendingProxyId, true);
      
      DbServer server = DbServer.loadByProxyAndName(proxy, serverName, false, true);
      
      AgentsScriptBuilder builder = AgentsScriptBuilder.getBuilder(server);
      
      String script = builder.buildScript(operation, server);
      
      response.addContent(new Element("script").setContent(new CDATA(script)));
   }

   
   /**
    * the request type for this specific request. will be used by the factory to
    * produce a specific request, for example in-i3-api-simple
    */
   @Override
   protected String getRequestType()
   {
      return REQUEST_CODE;
   }

   /**
    * the service id for this specific request, for example 
    * in_business_creator_api_simple.xml
    */
   @Override
   protected String getServiceId()
   {
      return "in-agents-simple";
   }
   
}
