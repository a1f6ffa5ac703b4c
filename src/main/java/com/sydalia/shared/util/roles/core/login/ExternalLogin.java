/*
 * Authenticates a user against the roles service as soon as it is constructed and keeps the
 * returned user id and the instances the user can reach. Each public constructor fills in defaults
 * and passes to the last one, which prepares the password, sends an external-login request through
 * sendRolesRequest and throws if the response denies authentication. filterInstancesByTechnology
 * makes a narrowed copy through the private constructor without sending a new request.
 */
package com.sydalia.shared.util.roles.core.login;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.requestors.RolesRequestor;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class ExternalLogin extends RolesRequestor {

	/**
	 * Internal-data key set to true on the exception thrown for a rejected login, separating it
	 * from other failures.
	 */
	public static final String AUTHENTICATION_FAILED = "authentication-failed";
	private String m_userId;
	private String m_userName;
	private String m_passwordEncrypted;
	private boolean m_authenticateOnly;
	private boolean m_checkI3TechnologyAdmin;
	/**
	 * Keyed by LoginInstance.getKey; a later instance with the same key replaces an earlier one.
	 */
	private HashMap<String, LoginInstance> m_instances;
	private boolean m_clientAuthenticate;
	
	/**
	 * Defaults: no alternative encryption folder, null server, port 0, and authenticateOnly,
	 * checkI3TechnologyAdmin and clientAuthenticate all false.
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted) throws PssInternalException {
		this(userName, password, passwordIsEncrypted, null, null, 0);
	}
	
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted,
			String alternativeEncryptionFolder, String serverFullName, int port) throws PssInternalException {
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName, port, false);
	}
	
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted,
			String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly) throws PssInternalException {
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName, port, authenticateOnly, false);
	}

	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted,
			String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly,
			boolean checkI3TechnologyAdmin) throws PssInternalException {
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName,
				port, authenticateOnly, checkI3TechnologyAdmin, false);
	}
	
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted,
			String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly,
			boolean checkI3TechnologyAdmin, boolean clientAuthenticate) throws PssInternalException {
		super();
		m_userName = userName;
		// A plain password is converted before storage; one flagged as encrypted is stored and
		// sent unchanged.
		if (!passwordIsEncrypted) {
			password = getConvertedPassword(password, passwordIsEncrypted);
		}
		m_passwordEncrypted = password;
		m_instances = new HashMap<String, LoginInstance>();
		m_authenticateOnly = authenticateOnly;
		m_checkI3TechnologyAdmin = checkI3TechnologyAdmin;
		m_clientAuthenticate = clientAuthenticate;
		// The request runs inside the constructor, so a failed login surfaces as an exception and
		// no object is returned.
		performLogin(alternativeEncryptionFolder, serverFullName, port);
	}
	
	/**
	 * Builds a copy without sending a request; the three flags keep their false defaults.
	 */
	private ExternalLogin(String userId, String userName, String password, HashMap<String, LoginInstance> instances) {
		super();
		m_userId = userId;
		m_userName = userName;
		m_passwordEncrypted = password;
		m_instances = instances;
	}
	
	/**
	 * The new map holds the same LoginInstance objects as this one; this object's map is left as
	 * it is.
	 */
	public ExternalLogin filterInstancesByTechnology(String technologyCode) {
		HashMap<String, LoginInstance> filteredInstances = new HashMap<String, LoginInstance>();
		for (LoginInstance loginInstance : m_instances.values()) {
			if (loginInstance.technology(technologyCode)) {
				filteredInstances.put(loginInstance.getKey(), loginInstance);
			}
		}
		return new ExternalLogin(m_userId, m_userName, m_passwordEncrypted, filteredInstances);
	}
	
	public boolean containsInstance(String instanceId) {
		return m_instances.containsKey(instanceId);
	}
	
	/**
	 * Decrypts an I3Encrypt value when flagged, then encrypts with EncryptionMethodI3Internal; an
	 * InfraException on either step is wrapped as error 17846.
	 */
	private String getConvertedPassword(String password, boolean passwordIsEncrypted) throws PssInternalException {
		try {
			if (passwordIsEncrypted) {
				password = new I3Encrypt().decrypt(password);
			}
			password = new EncryptionMethodI3Internal().encrypt(password);
			return password;
		} catch (InfraException e) {
			InfraException exception = new InfraException(e,
					"cannot perform login, password conversion failed");
			exception.setErrorNumber(17846);
			throw exception;
		}
	}

	private void performLogin(String alternativeEncryptionFolder,
			String serverFullName, int port) throws PssInternalException {
		Element response = sendRolesRequest("external-login", getData(), alternativeEncryptionFolder, serverFullName, port);
		// A missing user-authentication element parses as false and is treated as a failed login,
		// error 17847.
		boolean authentic = Boolean.parseBoolean(response.getChildText("user-authentication"));
		if (!authentic) {
			InfraException e = new InfraException(17847, "login failed");
			e.setInternalData(AUTHENTICATION_FAILED, "true");
			throw e;
		}
		m_userId = response.getChildText("user-id");
		setInstances(response);
	}

	/**
	 * A response without instances leaves the map empty instead of failing.
	 */
	private void setInstances(Element response) {
		if (response.getChild("instances") == null ||
				response.getChild("instances").getChildren("instance") == null) {
			return;
		}
		for (Iterator<?> i = response.getChild("instances").getChildren("instance").iterator(); i.hasNext();) {
			Element instance = (Element) i.next();
			LoginInstance loginInstance = new LoginInstance(instance);
			m_instances.put(loginInstance.getKey(), loginInstance);
		}
	}

	/**
	 * REQUEST_DATA comes from RolesRequestor; the password sent is the stored m_passwordEncrypted
	 * value.
	 */
	private Element getData() {
		Element data = new Element(REQUEST_DATA);
		data.addContent(new Element("user-name").setText(m_userName));
		data.addContent(new Element("password").setText(m_passwordEncrypted));
		data.addContent(new Element("client-authenticated").setText(Boolean.toString(m_clientAuthenticate)));
		data.addContent(new Element("authenticate-only").setText(Boolean.toString(m_authenticateOnly)));
		data.addContent(new Element("check-i3-techonology-admin").setText(Boolean.toString(m_checkI3TechnologyAdmin)));
		return data;
	}

	public String getUserId() {
		return m_userId;
	}
}
