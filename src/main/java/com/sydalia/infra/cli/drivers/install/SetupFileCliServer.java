/*
 * Writes the setup file with crypt keys fetched from the security handler service. loadCrypt sends
 * an unencrypted get-crypt-keys request for the server and stores the BRAND text from the same
 * response; loadBrand returns that text and uses the parent's value only when it is still null.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public class SetupFileCliServer extends SetupFile {

	
	/**
	 * Null until loadCrypt receives a response, and it stays null when secured protocols make
	 * loadCrypt return early.
	 */
	private String m_brand = null;
	/**
	 * Create 
	 */
	public SetupFileCliServer(ServerParameters serverParameters) throws PssInternalException {
		super (serverParameters);
	}
	
	
	@Override
	protected Element loadCrypt (ServerParameters parameters, SetupProcess process) throws PssInternalException {
		
		// With secured protocols no request is sent and no crypt element is returned.
		if (parameters.getSecuredProtocols())
			return null;
		
		Element request = new Element ("request");
		request.addContent(new Element("server").setText(parameters.getName()));
		Requestor requestor = new Requestor ("in-server-security-handler");
     	requestor.addRequest ("get-crypt-keys", request);
     	
     	requestor.setEncryption (false);
     	// 5 * 60000 ms is 300000 ms, that is five minutes.
     	requestor.setTimeout (5 * 60000);
     	requestor.sendRequests();
     	Element answer = requestor.getFirstResponse().getChild ("crypt");
     	m_brand = requestor.getFirstResponse().getChildText ("BRAND");
     	
		// In JDOM an element that still has a parent cannot be added elsewhere, so it is detached
		// before being returned.
		answer.detach();
		
		return answer;
	}


	/**
	 * Auth-code can be read from BRAND response
	 */
	@Override
	protected String loadBrand() throws PssInternalException {

		if (m_brand != null)
			return m_brand;
		return super.loadBrand();
	}
	
}
