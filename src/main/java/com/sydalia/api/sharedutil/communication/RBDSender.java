/*
 * Loads a request XML template once, then on each send writes an instance id into it and sends a
 * copy from a new background thread to the local port of the "PU" product. The constructor throws
 * ConfigurationException when the file is missing or cannot be parsed. The template and its
 * instance-id element are shared mutable state, so both send methods are synchronized and each
 * thread gets its own clone.
 */
package com.sydalia.api.sharedutil.communication;

import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class RBDSender {

	protected static final String CONTEXT = Logger.getContext() + ".availability";	
	
	protected Document rbdXML;	
	protected Element insIdElem;
	
	public RBDSender(String rbdXmlFilePath) {
		super();
		
		File rbdXmlFile = new File(rbdXmlFilePath);
		
		if (!rbdXmlFile.exists())
			throw new ConfigurationException ("Request-By-Demand XML File:" + rbdXmlFile.getAbsolutePath() +" was not found.");
		
		try {
			SAXBuilder domBuilder = new SAXBuilder();				
			rbdXML = domBuilder.build(rbdXmlFile);				

			// If the request or instance-id child is missing, getChild returns null, and the catch
			// below wraps the resulting NullPointerException.
			insIdElem = rbdXML.getRootElement().getChild("request").getChild("instance-id");
			
		} catch (Exception jdomex) {
			throw new ConfigurationException(jdomex);
		}			
	}
		
	public synchronized void sendRBD(int instanceID, String name) {
		sendRBD((long) instanceID, name);
	}
	
	public synchronized void sendRBD(long instanceID, final String name) {
				
		insIdElem.setText(Long.toString(instanceID));
		// The clone is taken while the lock is held, so the id in each message cannot be
		// overwritten by a later send.
		final Document message = (Document) rbdXML.clone();
		
		Thread messageSender = new Thread(new Runnable() {				
			public void run() {
			
				try {
					PortsData ports = new PortsData();				
					int port = ports.getProductPort("PU");			
					ClientRequestor requestor = new ClientRequestor("pu-resample-by-demand", "localhost", port);				
		
					requestor.sendAndReceive(new ClientData(message));
		
				} catch (PssInternalException commex) {
					// Failures are only traced at FINE level, because the send has already
					// returned to the caller.
					Logger.trace(CONTEXT, Logger.FINE, commex, 
							"Error while tring to send RBD message to /server_n_code/" + name + "/PU");
				}			
			}			
		});
		
		messageSender.setName("RDB Sender");
		messageSender.start();
	}
	
}
