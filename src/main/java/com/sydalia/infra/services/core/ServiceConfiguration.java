/*
 * Holds one service logon setting and reads or writes it as an authentication XML element. The
 * setting is a mode, and for mode "user" also a user, a domain and an encrypted password. The
 * general setting sits under the root of infra/setup.xml. Per-service settings sit in
 * ./infra/psin_service/authentication.xml as service elements keyed by a name attribute. Instances
 * are built from XML or from raw values, and toXml serializes them. The update methods replace the
 * old authentication child before printing the whole document back, and updatePasswords rewrites
 * encrypted passwords in both files through DriverEncryptUpdate.
 */
package com.sydalia.infra.services.core;

import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class ServiceConfiguration {

	private String m_user;
	private String m_encryptedPassword;
	private String m_domain;
	private String m_mode;
	private static final String SERVICE_NAME = "name";

	/**
	 * Accepts either an authentication element or a parent that holds one, such as a service
	 * entry. Mode is mandatory. User, domain and password are read, and then required, only when
	 * mode is "user"; any other mode leaves them null.
	 */
	public ServiceConfiguration(Element authentication) throws PssInternalException {
		Element localAuthentication = authentication.getChild("authentication");
		if (localAuthentication != null) {
			authentication = localAuthentication;
		}

		m_mode = XMLUtility.getChildTextMandatory(authentication, "mode");
		if (m_mode.equals("user")) {
			m_user = XMLUtility.getChildTextMandatory(authentication, "user");
			m_domain = XMLUtility.getChildTextMandatory(authentication, "domain");
			m_encryptedPassword = XMLUtility.getChildTextMandatory(authentication, "password");
		}
	}

	/**
	 * Stores the values as given; nulls are allowed, and toXml omits them.
	 */
	public ServiceConfiguration(String mode, String user, String encryptedPassword, String domain) {
		m_mode = mode;
		m_user = user;
		m_domain = domain;
		m_encryptedPassword = encryptedPassword;
	}

	/**
	 * A file that does not exist is skipped.
	 */
	public static void updatePasswords() throws PssInternalException {
		updatePasswordsInFile("infra/setup.xml");
		updatePasswordsInFile("./infra/psin_service/authentication.xml");
	}

	public void updateServiceAuthentication() throws PssInternalException {
		Element data = new XmlBuilder("infra/setup.xml").getRoot();
		// removeChild drops the first authentication child of the setup root before this
		// instance's element is appended.
		data.removeChild("authentication");
		data.addContent(toXml());
		new XmlPrinter(data).print("infra/setup.xml");
	}

	/**
	 * Creates the service entry on first use, then swaps its authentication child and rewrites the
	 * whole file.
	 */
	public void updateSpecificConfiguration(String serviceName) throws PssInternalException {
		Element data = new XmlBuilder("./infra/psin_service/authentication.xml").getRoot();
		Element service = getServiceElement(serviceName, data);
		if (service == null) {
			service = new Element("service");
			service.setAttribute(SERVICE_NAME, serviceName);
			data.addContent(service);
		}

		service.removeChild("authentication");
		service.addContent(toXml());
		new XmlPrinter(data).print("./infra/psin_service/authentication.xml");
	}

	public static void deleteSpecificConfiguration(String serviceName) throws PssInternalException {
		Element data = new XmlBuilder("./infra/psin_service/authentication.xml").getRoot();
		Element service;
		// Loops because the file may hold several entries with the same name; each pass removes
		// the first match. The file is rewritten even when nothing was removed.
		while ((service = getServiceElement(serviceName, data)) != null) {
			data.removeContent(service);
		}
		new XmlPrinter(data).print("./infra/psin_service/authentication.xml");
	}

	public static ServiceConfiguration getSpecificConfiguration(String serviceName) throws PssInternalException {
		Element data = new XmlBuilder("./infra/psin_service/authentication.xml").getRoot();
		Element service = getServiceElement(serviceName, data);
		// A service with no entry falls back to mode "localsystem" with no credentials.
		if (service == null) {
			return new ServiceConfiguration("localsystem", null, null, null);
		} else {
			return new ServiceConfiguration(service);
		}
	}

	private static Element getServiceElement(String serviceName, Element data) throws PssInternalException {
		for (Element service : XMLUtility.getChildren(data)) {
			// Calling equals on serviceName means a child without a name attribute never matches.
			// The first match is returned, or null if none matches.
			if (serviceName.equals(service.getAttributeValue(SERVICE_NAME))) {
				return service;
			}
		}

		return null;
	}

	private static void updatePasswordsInFile(String fileName) throws PssInternalException {
		File file = new File(fileName);
		DriverEncryptUpdate driverEncryptUpdate = new DriverEncryptUpdate();
		if (file.exists()) {
			Element data = new XmlBuilder(file).getRoot();
			// The file is printed back only when the driver reports that it changed passwords.
			if (driverEncryptUpdate.updatePasswords(data, file.getPath())) {
				new XmlPrinter(data).print(file);
			}
		}
	}
	
	/**
	 * Children are written in the order mode, user, password, domain, and a null field produces no
	 * element.
	 */
	public Element toXml() {
		Element authentication = new Element("authentication");
		if (m_mode != null) {
			authentication.addContent(new Element("mode").setText(m_mode));
		}

		if (m_user != null) {
			authentication.addContent(new Element("user").setText(m_user));
		}

		if (m_encryptedPassword != null) {
			authentication.addContent(new Element("password").setText(m_encryptedPassword));
		}

		if (m_domain != null) {
			authentication.addContent(new Element("domain").setText(m_domain));
		}
		
		return authentication;
	}

	public String getUser() {
		return m_user;
	}

	public String getDomain() {
		return m_domain;
	}

	public String getMode() {
		return m_mode;
	}

	public String getEncryptedPassword() {
		return m_encryptedPassword;
	}
}
