/*
 * Server side of object messages: the request's root element is decoded into an object, handed to
 * the subclass's recieve, and its result is encoded back as the reply document.
 */
package com.sydalia.shared.ObjectCom;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import org.jdom.Document;
import org.jdom.Element;

public abstract class ComMsgServer implements ServerClassInterface {
	
	abstract protected Object recieve(Object msg) throws Exception;

	public void serverClassFunction(ServerClassDataInterface data) throws Exception{
		Document inDoc = data.getXml();
		Object msg = ClassFactoryHelper.decode(inDoc.getRootElement());
		Object resp = recieve(msg);
		Element e = ClassFactoryHelper.encode(resp);
		Document outDoc = new Document(e);
		data.putXml(outDoc);
	}
}
