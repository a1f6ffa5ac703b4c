/*
 * Handles a GUI request for an inventory spreadsheet: doWork reads the mandatory login-user-id
 * child, has an Inventory for that user create the report, and returns the resulting file name
 * inside a file-name element of the response.
 */
package com.sydalia.infra.inventory.requests;

import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request to create an inventory excel file - this is triggered from the GUI
 */

public class InventoryRequest implements InterfaceRequestXml
{
	// Constants
	public final static String REQUEST_TYPE = "in-inventory-request";
	public final static String FILE_NAME = "file-name";
	
	public void doWork(Element inputXmlRequest, Element outputXmlResponse) throws Throwable
	{
		String userId = XMLUtility.getChildTextMandatory(inputXmlRequest, "login-user-id");
		Inventory inventory = new Inventory(userId);
		String fileName = inventory.createReportForGui();	
		outputXmlResponse.addContent((new Element(FILE_NAME)).setText(fileName));
	}

	public InputStream getReturnedStream() throws Throwable
	{
		// No stream is returned; the file name in the XML response is the only result of this
		// request.
		return null;
	}
}
