/*
 * Sends a request named in-disable-direct-rout to the given server and port. It carries a data
 * element whose disable child is true for createIndication and false for deleteIndication.
 */
package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Issues indication of direct-routing
 * 
 *
 */
public class DirectRoutingIndication {
	
	String m_serverFullName;
	int m_port;
	
	public DirectRoutingIndication(String serverFullName, int port){
		
		m_serverFullName = serverFullName;
		m_port = port;
	}
	
	public void createIndication() throws PssInternalException {
		
		sendRequest(true);
	}
	
	public void deleteIndication() throws PssInternalException {
		
		sendRequest(false);		
	}
	
	private void sendRequest(boolean disable) throws PssInternalException {
		
		Element data = new Element("data");
		data.addContent( new Element("disable").setText( String.valueOf(disable) ));
		
		ClientData cd = new ClientData(new Document(data));
		ClientRequestor cr = new ClientRequestor("in-disable-direct-rout", m_serverFullName, m_port);
		// Nothing from the exchange is inspected here, so success is judged only by the absence of
		// an exception.
		cr.sendAndReceive(cd);
	}
}
