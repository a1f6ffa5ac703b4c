/*
 * Answers a request by loading listener_ports.xml from the configuration folder and returning its
 * root element inside a response element, followed by an error element whose code is 0.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class GetListenerPorts implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-get-listener-ports";
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		Document xml = data.getXml();
		
		Document ports = new XmlBuilder(CommunicationConsts.PATH_CONFIG + File.separator +
				"listener_ports.xml").getDocument();
		Element response = new Element ("response");
		// The root must be detached from the loaded document first, because JDOM lets an element
		// have only one parent and adding an attached element fails.
		response.addContent(ports.getRootElement().detach());
		
		Element error = new Element("error");
		response.addContent(error);
		// Code 0 is written on every path that reaches here; a failed load throws before this
		// point.
		Element code = new Element("code").setText("0");
		error.addContent(code);
		
		data.putXml(new Document(response));
	}
}
