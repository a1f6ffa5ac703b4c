/*
 * Client side that sends service-authentication requests to the in-services handler on a Windows
 * DbServer. The constructor rejects servers with any other OS flavor. update, list and delete each
 * build their payload and send it through a new Requestor. In update, an empty service list
 * targets the general setting; otherwise each named service gets its own setting.
 */
package com.sydalia.infra.services.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.ServicesHandler;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class ServicesManager {

	private DbServer m_server;
	private String[] m_services;

	public ServicesManager(DbServer dbServer, String... services) throws PssInternalException {
		m_server = dbServer;
		m_services = services;
		if (!m_server.getOsFlavor().equals(FactoryOsFlavor.WINDOWS)) {
			InfraException e = new InfraException(17703, "only windows allowed");
			e.setParameter("server", m_server.getName());
			throw e;
		}
	}

	/**
	 * The payload is a data element holding the authentication element from
	 * ServiceConfiguration.toXml. For named services, it also holds a services element with one
	 * service child per name.
	 */
	public void update(String mode, String user, String encryptedPassword, String domain) throws PssInternalException {
		Element authentication = new ServiceConfiguration(mode, user, encryptedPassword, domain).toXml();

		Element data = new Element("data");
		data.addContent(authentication);
		String requestType;
		if (m_services.length == 0) {
			requestType = "change-authentication";
		} else {
			requestType = "change-specific-authentication";
			Element services = new Element("services");
			for (String serviceName : m_services) {
				services.addContent(new Element("service").setText(serviceName));
			}
			data.addContent(services);
		}

		Requestor requestor = new Requestor(ServicesHandler.SERVICE_ID, m_server);
		requestor.addRequest(requestType, data);
		requestor.sendRequests();
	}

	/**
	 * Prints each installed service name from the first response, one per line. The response must
	 * contain a services element whose children each have a name child.
	 */
	public void list() throws PssInternalException {
		Requestor requestor = new Requestor(ServicesHandler.SERVICE_ID, m_server);
		requestor.addRequest("get-installed-services");
		requestor.sendRequests();
		Element response = requestor.getFirstResponse();
		Element services = response.getChild("services");
		for (Element service : XMLUtility.getChildren(services)) {
			Element serviceName = service.getChild("name");
			System.out.println(serviceName.getText());
		}
	}

	/**
	 * The request is sent even when no services were named, carrying an empty services element.
	 */
	public void delete() throws PssInternalException {
		Element data = new Element("data");
		Element services = new Element("services");
		data.addContent(services);
		String requestType = "delete-specific-authentication";
		for (String serviceName : m_services) {
			services.addContent(new Element("service").setText(serviceName));
		}

		Requestor requestor = new Requestor(ServicesHandler.SERVICE_ID, m_server);
		requestor.addRequest(requestType, data);
		requestor.sendRequests();
	}
}
