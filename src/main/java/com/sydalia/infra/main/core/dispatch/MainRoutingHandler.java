/*
 * Handles a routing request by reading the original-message-code child, moving its text and its
 * routing attribute onto the root element as the "code" and "product" attributes, and forwarding
 * the rewritten document to the "/main" alias through a ClientRequestor. The reply replaces the
 * request data in myData. If the reply arrives only as a stream, it is parsed first. Any failure
 * along the way becomes a "response" element holding the logged error and, when it can be read,
 * the request id.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.main.MainLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MainRoutingHandler implements ServerClassInterface
{

    public static final String SERVICE_ID = "in-main-routing";

    private static final String ROUTING_ATTRIBUTE_NAME = "routing";
    private static final String ORIGINAL_MESSAGE_CODE_ELEMENT_NAME = "original-message-code";

    public void serverClassFunction(ServerClassDataInterface myData) throws Exception
    {
        // Declared outside the try so the catch block can tell whether the root element was
        // reached before the failure.
        Element inXml = null;
        // Declared before the try so the catch block can always pass it as an exception parameter,
        // even when the failure came before it was read.
        String originalMessageCode = "";
        try
        {
            inXml = myData.getXml().getRootElement();
            MainLogger.getLogger().fine("recieved request element:" + new XmlPrinter(inXml).toString());
            Element originalMessageCodeElement = XMLUtility.getChildMandatory(inXml, ORIGINAL_MESSAGE_CODE_ELEMENT_NAME);
            originalMessageCode = originalMessageCodeElement.getText();
            String product = XMLUtility.getAttributeMandatory(originalMessageCodeElement, ROUTING_ATTRIBUTE_NAME);
            // inXml is the root of myData's document, so detaching the element and setting
            // attributes change the very document that is sent below.
            originalMessageCodeElement.detach();
            inXml.setAttribute("product", product);
            inXml.setAttribute("code", originalMessageCode);
            MainLogger.getLogger().fine("going to send request to /main: " + new XMLOutputter().outputString(inXml));
            ClientRequestor requestor = new ClientRequestor(originalMessageCode, "/main");
            ClientData clientData = requestor.sendAndReceive(new ClientData(myData.getXml()));
            Document returnedXML = clientData.getReturnedXml();
            // The requestor may return the reply only as an input stream, in which case it is
            // parsed into a document here.
            if (returnedXML == null)
            {
                returnedXML = new XmlBuilder(clientData.getReturnedInputStream()).getDocument();
            }
            myData.putXml(returnedXML);

        }
        catch (Exception e)
        {
            InfraException mainException = new InfraException(e, "routing request to proxy");
            mainException.setErrorNumber(11713);
            mainException.setParameter("alias", "/main");
            mainException.setParameter("product", originalMessageCode);
            Element errorElement = ExceptionHandler.logAndReturnXmlError(mainException, MainLogger.getLogger());
            Element response = new Element("response");
            // The id is only looked up when the root element was read; it lets the caller match
            // the error reply to its request.
            String id = inXml != null ? inXml.getAttributeValue("id") : null;
            if (id != null)
            {
                response.setAttribute("id", id);
            }
            response.addContent(errorElement);
            myData.putXml(new Document(response));
        }
    }
}
