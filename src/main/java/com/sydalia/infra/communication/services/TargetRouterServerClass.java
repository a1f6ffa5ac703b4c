/*
 * Resolves a target alias into routing details. serverClassFunction passes the request root to
 * doWork, which reads the mandatory alias and builds a response from TargetRouter: host, server
 * alias, main communication port and product. If anything fails, the exception is logged at FINE
 * through the infrastructure product's communication logger and converted into an XML error
 * element. That error element is sent back in place of the response.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.communication.TargetRouter;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Document;
import org.jdom.Element;

public class TargetRouterServerClass
	implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-target-router";
	private static final String RESPONSE = "response";
	private static final String ALIAS = "alias";

	public void serverClassFunction(ServerClassDataInterface theData) throws Exception
	{
		try
		{
			Element result = doWork(theData.getXml().getRootElement());
			theData.putXml(new Document(result));
		}
		catch (Exception e) 
		{
			Element error = ExceptionHandler.logAndReturnXmlError(e, 
										new CommunicationLogger(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).getLogger(),
										Level.FINE);
			theData.putXml(new Document(error));
		}		
	}	
	
	private Element doWork(Element xml) throws Exception 
	{
		String alias = XMLUtility.getChildTextMandatory(xml, ALIAS);
		TargetRouter router = new TargetRouter(alias);
		Element response = new Element(RESPONSE);
		response.addContent(new Element("host").setText(router.getAddress()));
		response.addContent(new Element("server-alias").setText(router.getServerAlias()));
		// The port goes out as decimal text; for example, 7001 becomes "7001".
		response.addContent(new Element("communication-port").setText(Integer.toString(router.getMainPort())));
		response.addContent(new Element("product").setText(router.getProduct()));
		return response;
	}

}
