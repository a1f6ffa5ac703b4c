/*
 * Logs a user in by building a login XML request, sending it over the "in-infra" client channel
 * and turning the reply into an authenticated user. authenticateUser runs three private steps in a
 * fixed order: prepareRequest, then sendRequest, then analyzeResponse. Before it goes into the
 * request, the password is decrypted with I3Encrypt when the caller says it is encrypted. It is
 * then encrypted with the internal method. An error at any level of the reply becomes an
 * I3AuthenticationException; otherwise the whole reply root is kept as the user's login data.
 */
package com.sydalia.shared.util.authentication;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Document;
import org.jdom.Element;

public class I3Authenticator
{
	public I3AuthenticatedUser authenticateUser(String userName, String password, boolean passwordIsEncrypted) throws PssInternalException{
		Document request = prepareRequest(userName, password, passwordIsEncrypted);
		Document response = sendRequest(request);
		return analyzeResponse(userName, response);
	}
	
	private I3AuthenticatedUser analyzeResponse(String username, Document response) throws I3AuthenticationException {
		I3AuthenticatedUser user = null;
		Element root = response.getRootElement();
		try {
			// Checks every level of the reply, so a user is built only when no error is reported
			// anywhere in it.
			XmlAnswer.checkNoErrorAllLevels(root);
		}
		catch (PssInternalException e) {
			throw new I3AuthenticationException(e, "error returned from i3 FocalPoint");
		}
		// log in credentials confirmed
		user = new I3AuthenticatedUser(username);
		// log in data is the whole response
		user.setLoginData(root);
		return user;
	}

	private Document sendRequest(Document request) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor("in-infra");
		ClientData data = new ClientData(request);
		data = requestor.sendAndReceive(data);
		return data.getReturnedXml();
	}

	/**
	 * Builds root(name=utils) > request(id=1) > user(command=login) > username and password, and
	 * the password element carries the converted value rather than the one the caller passed in.
	 */
	private Document prepareRequest(String userName, String password, boolean passwordIsEncrypted) throws I3AuthenticationException {
		password = getConvertedPassword(password, passwordIsEncrypted);
		Element root = new Element("root");
		Document input = new Document(root);
		root.setAttribute("name", "utils");
		Element request = new Element("request");
		root.addContent(request);
		request.setAttribute("id", "1");
		request.setAttribute("desc", "util request");
		Element userElement = new Element("user");
		userElement.setAttribute("command", "login");
		request.addContent(userElement);
		userElement.addContent(new Element("username").setText(userName));
		userElement.addContent(new Element("password").setText(password));
		return input;
	}

	private String getConvertedPassword(String password, boolean passwordIsEncrypted) throws I3AuthenticationException {
		try {
			// use the encryption method to encrypt password
			if (passwordIsEncrypted) {
				password = new I3Encrypt().decrypt(password);
			}
			// Both branches reach this line, so the request always carries the internally
			// encrypted form of the password.
			password = new EncryptionMethodI3Internal().encrypt(password);
			return password;
		}
		catch (PssInternalException e) {
			throw new I3AuthenticationException(e, "failed encrypting password");
		}
	}

    /**
     * A manual check that logs in with fixed credentials and prints the login reply, or prints
     * only the exception message on failure.
     */
    public static void main(String[] args){
        try {
            I3AuthenticatedUser user = new I3Authenticator().authenticateUser("admin", "admin", false);
            new XmlPrinter(user.getLoginData()).print(System.out);
        }
        catch (PssInternalException e) {
            System.out.println(e.getMessage());
        }
    }
}
