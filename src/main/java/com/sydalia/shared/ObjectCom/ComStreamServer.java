/*
 * Server side of stream replies: the subclass reads the request document and writes its answer
 * through a LoadBuilder wrapped around the reply output stream.
 */
package com.sydalia.shared.ObjectCom;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.loader.LoadBuilder;

import org.jdom.Document;

public abstract class ComStreamServer implements ServerClassInterface {
	
	abstract protected void recieve(Document msg, LoadBuilder lb ) throws Exception;

	public void serverClassFunction(ServerClassDataInterface data) throws Exception{
		Document inDoc = data.getXml();
		LoadBuilder lb = new LoadBuilder( data.getOutputStream());
		this.recieve(inDoc,lb);
		// Called only after recieve returns normally; if recieve throws, no flush happens.
		lb.flushStream();
	}
}
