/*
 * Reports and polls the initialization state of the SSL listener. When serving, it drains the
 * request body and answers with XML that always holds "initialized". Once the listener is
 * initialized, the XML also holds the data queue size, the socket queue size and the in-memory
 * audit dump. getStatus(server) queries this service remotely at the server's full name and port,
 * and waitForInitialize polls it until initialized is true or time runs out.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.thin.core.server.ThinServerDispatch;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

public class RequestThinStatus implements ServerClassInterface{
	public static final String SERVICE_ID = "in-thin-status";
	private static final String INITIALIZED = "initialized";
	public void serverClassFunction(ServerClassDataInterface myData)
	throws Exception {
		// The request body carries nothing used, but it is read to the end before the reply is
		// written.
		new EnhancedInputStream(myData.getInputStream()).copyToNull();
		Element result = getStatus();
		myData.putXml(new Document(result));
	}

	private Element getStatus() throws PssInternalException {
		Element root = new Element("root");
		//check if the listener has been initialized
		 boolean initialized = ThinServerListener.isInitialized();
		 root.addContent(new Element(INITIALIZED).setText(Boolean.toString(initialized)));
		 if (initialized){
			 //add information only if the listener was initialized (session + log were created)
			int dataSize=ThinServerQueue.getInstance().getSize();
			root.addContent(new Element("data-queue-size").setText(Integer.toString(dataSize)));
			int socketSize = ThinServerDispatch.getInstance().getQueueSize();
			root.addContent(new Element("socket-queue-size").setText(Integer.toString(socketSize)));
			String audit = AuditLog.getInstance().getDump();
			root.addContent(new Element("audit-in-memory").setText(audit));
		 }
		return root;
	}
 
	/**
	 * Throws if the remote reply lacks the initialized element.
	 */
	private static boolean isInitialized(DbServer server) throws PssInternalException{
		Element root = getStatus(server);
		return XmlUtility.getChildTextMandatoryAsBoolean(root, INITIALIZED);
	}

	public static Element getStatus(DbServer server) throws PssInternalException {
		// The request document is an empty placeholder; the serving side ignores the body.
		ClientData data = new ClientData(new Document(new Element("dummy")));
		ClientRequestor requestor = new ClientRequestor(SERVICE_ID,server.getFullName(),server.getPort());
		data = requestor.sendAndReceive(data);
		return data.getReturnedXml().getRootElement();
	}

	/**
	 * A null timeout means 60000 ms. That sets ttl 60000 ms after the start. The status is queried
	 * before each deadline check and followed by a 1000 ms sleep, so a listener that is already
	 * initialized returns at once, and a silent one is polled about 60 times before the timeout
	 * exception.
	 */
	public static void waitForInitialize(DbServer server, Long timeout) throws PssInternalException {
		if(timeout == null){
			timeout = 60000L;
		}
		long ttl = System.currentTimeMillis() + timeout;
		// Each poll is a remote request; an exception from it ends the wait immediately, without a
		// retry.
		while(!isInitialized(server)){
			if(System.currentTimeMillis() >= ttl){
				throw new InfraException(null,"SSL listener on " + server.getName() +" initialization timeout after " + timeout + " milliseconds");
			}
			EnhancedTime.sleep(1000L);
		}
	}

}
