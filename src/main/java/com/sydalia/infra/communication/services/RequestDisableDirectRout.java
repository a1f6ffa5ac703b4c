/*
 * Switches direct routing by the presence of a marker file named disable_direct_routing in the
 * config path. A true disable child creates the file, any other value deletes it, and the reply is
 * an ok element.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class RequestDisableDirectRout
	implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-disable-direct-rout";
	public static final String DISABLE = "disable";
	
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		Document request = myData.getXml();
		Element root = request.getRootElement();
		// Boolean parses "true" ignoring case. A missing child (null) or any other text gives
		// false, which deletes the file.
		boolean createIndication = new Boolean(root.getChildText(DISABLE));
		File file = new File(CommunicationConsts.PATH_CONFIG + File.separator + "disable_direct_routing");
		if (createIndication) // disable
		{
			// createNewFile and delete both return false without throwing when the file already
			// exists or is already gone, so repeating a request changes nothing.
			file.createNewFile();
		}
		else // enable
		{
			file.delete();
		}
		myData.putXml(new Document(new Element("ok")));
	}
}
