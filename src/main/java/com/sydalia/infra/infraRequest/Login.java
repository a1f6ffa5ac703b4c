/*
 * Handles a login request. It authenticates the user named in the request, loads the login data
 * through InfraDBUtils, and turns any login failure into an error element instead of throwing.
 * performLogin is a separate static JAAS step: it decrypts the password and drives a LoginContext
 * whose callbacks are answered by LoginCallBackHandler.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.roles.requests.general.RequestAuthenticateUser;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XMLUtility;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jdom.Element;

public class Login extends com.sydalia.infra.infraRequest.AbsRequestHolder implements com.sydalia.infra.infraRequest.Access 
{
	/**
	 * System property key that JAAS reads to find its login configuration file.
	 */
	public static final String JAAS_CONFIG_CLASS = "java.security.auth.login.config";
	
	/* 
	 * @see com.sydalia.infra.infraRequest.Access#checkAccess()
	 */
	@Override
	public boolean checkAccess()
	{
		return false;
	}

	/* 
	 * @see com.sydalia.infra.infraRequest.AbsRequestHolder#perform()
	 */
	@Override
	public Element perform() throws PssInternalException
	{
		
		super.perform();		
		Element response = null;
		
		try
		{
			// Credentials come from the username and password child elements. client-authenticated
			// falls back to false when it cannot be read from the request.
			String user = m_request.getChildText("username");
			String password = m_request.getChildText("password");
			boolean clientAuthentication = XMLUtility.getChildTextAsBooleanWithDefault(m_request, "client-authenticated", false);

			// Authentication must succeed before any database work, since a rejected login throws
			// and skips the query below.
			RequestAuthenticateUser.authenticateInMain(user, password, clientAuthentication);
			
			RequestMetaDataHolder requestMetaDataHolder = new RequestMetaDataHolder();
			requestMetaDataHolder.setRequestID("100");
			requestMetaDataHolder.setRequestDescription("user login");
			InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
			// The request id and description set just above go to InfraDBUtils with the login
			// query. The root of the returned document becomes the response.
			response = infraDbUtils.login(m_request, m_request.getAttributeValue("command")).getRootElement();

		}
		
		catch (LoginException e)
		{
			// 11203 is the general login error code. A FailedLoginException narrows it to 11204.
			// The exception message is also returned as an info parameter.
			String code = "11203";
			if (e instanceof FailedLoginException)
				code = "11204";
			
			logger.log(Level.WARNING, "1001930", "Login failed. ", null, e);

			response = RowsetConvertorParameters.getErrorElement( code, "Unable to login. " + e.getMessage());
			response.addContent(getParameters(e.getMessage()));
		}
		
		catch (PssInternalException e)
		{
			// Keeps any code the exception already carries and uses 11203 only when none is set.
			e.getUiMessage().setCodeIfNotSet(11203);
			logger.log(Level.WARNING, "1001930", "Login failed. ", null, e);
			
			response = RowsetConvertorParameters.getErrorElement(e);
		}
		
		// Detached so the caller can attach the element to its own document, whichever branch
		// built it.
		return  (Element) response.detach();
	}
	
	/**
	 * Produces parameters/parameter with the name info and the given text as its value.
	 */
	private Element getParameters(String infoTxt)
	{
		Element parameters = new Element("parameters");
		Element parameter = new Element("parameter");
		
		Element name = new Element("name").setText("info"); 
		Element value= new Element("value").setText(infoTxt);
 
		parameter.addContent(name);
		parameter.addContent(value);
		
		parameters.addContent(parameter);
		
		return parameters;
	}
	
	

	public static void performLogin( String userName, String encryptedPassword, boolean clientAuthentication )
	throws PssInternalException, LoginException
	{
		// Get Password parameter , decrypt it.
		String clearPassword = new I3Encrypt().decrypt(encryptedPassword);
			
		// The property is set only when it is absent, so a configuration path given at JVM start
		// takes precedence.
		if (System.getProperty(JAAS_CONFIG_CLASS) == null )
		{
			// In case jaas.config system property hasn't been set - set it to './products/i3fp/login/jaas.config'
			System.setProperty( JAAS_CONFIG_CLASS, "./products/i3fp/login/jaas.config" );
		}
		
		// A true flag from the caller is forced to false when LDAPServices reports that client
		// authentication is not in use.
		if ( !LDAPServices.isUseClientAuthentication() )
		{
			clientAuthentication = false;
		}
		
		// StartPoint selects the entry in the JAAS configuration. login() returns quietly on
		// success and signals failure by throwing a LoginException.
		LoginContext loginContext = new LoginContext( "StartPoint", new LoginCallBackHandler( userName, clearPassword, clientAuthentication ));
		loginContext.login();		
	}
}
