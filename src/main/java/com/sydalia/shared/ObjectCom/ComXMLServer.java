/*
 * Server side of plain XML exchange: the request document goes to the subclass's recieve
 * unchanged, and the document it returns is put back as the reply.
 */
package com.sydalia.shared.ObjectCom;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import org.jdom.Document;

public abstract class ComXMLServer implements ServerClassInterface {
	
	abstract protected Document recieve(Document msg) throws Exception;

	public void serverClassFunction(ServerClassDataInterface data) throws Exception{
		Document req = data.getXml();
		Document resp = this.recieve(req);
		data.putXml(resp);
	}
}
