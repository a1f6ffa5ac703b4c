/*
 * Answers JAAS callbacks with values fixed at construction: the user name, the clear-text password
 * and a client-authentication flag. Name callbacks also carry that flag, told apart by their
 * prompt. Text output from login modules is written to the application log.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class LoginCallBackHandler implements CallbackHandler
{
	/**
	 * Prompt a login module must use in a NameCallback to receive the client-authentication flag
	 * instead of the user name.
	 */
	public static final String CLEINT_AUTHENTICATED_PROMT = "client authenticated: ";

	private String m_user;
	private String m_password;
	private boolean m_clientAuthentication;
	
	/**
	 * Shared by all handler instances. Callback messages and unknown callbacks are logged through
	 * it.
	 */
	protected static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);

	
	public LoginCallBackHandler(String user, String password, boolean clientAuthentication)
	{
		m_user = user;
		m_password = password;
		m_clientAuthentication = clientAuthentication;
	}
	
	
	/**
	 * Callbacks are handled in array order. The first unsupported one throws and leaves the
	 * remaining callbacks unanswered.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
	   for (int i = 0; i < callbacks.length; i++)
	   {
            if (callbacks[i] instanceof TextOutputCallback)
            {               				
               TextOutputCallback toc = (TextOutputCallback)callbacks[i];
               
               // Messages only reach the log, at a level matching their type. A type outside the
               // three standard ones stops handling with an IOException.
               switch (toc.getMessageType())
               {
               	case TextOutputCallback.INFORMATION:
               		logger.log(Level.INFO, "1001950", "Login failed, reason: " +  toc.getMessage(), new Object[] {toc.getMessage()});
               		break;
                  
               	case TextOutputCallback.WARNING:
               		logger.log(Level.WARNING, "1001950", "Login failed, reason: " +  toc.getMessage(), new Object[] {toc.getMessage()});                                 	
               		break;
                  
               	case TextOutputCallback.ERROR:
               		logger.log(Level.SEVERE, "1001950", "Login failed, reason: " +  toc.getMessage(),new Object[] {toc.getMessage()});
               		break;
                  
               	default:
               		throw new IOException("Unsupported message type: " + toc.getMessageType());
               	}
            }
            else if (callbacks[i] instanceof TextInputCallback)
            {
            	// ignored
            }
         	else if (callbacks[i] instanceof NameCallback)
         	{
         		NameCallback nc = (NameCallback)callbacks[i];
         		
         		// The client-authenticated flag is passed through a name callback with a dedicated prompt
         		if ( nc.getPrompt().equals( CLEINT_AUTHENTICATED_PROMT ) )
         		{
         			// The flag is passed back as the string true or false.
         			nc.setName( String.valueOf( m_clientAuthentication ) );
         		}
         		else
         		{
         			nc.setName(m_user);
         		}
         	}
         	else if (callbacks[i] instanceof PasswordCallback)
         	{
         		PasswordCallback pc = (PasswordCallback)callbacks[i];

         		// m_password must not be null here. The callback receives a new char array built
         		// from it.
         		pc.setPassword(m_password.toCharArray());
         	}
         	else
            {
               // Logged at FINE before throwing, so the unrecognized callback can be traced.
               logger.log(Level.FINE, "-1", "Unrecognized Callback" +  callbacks[i], null);
               throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
            }
	   	}
	}
}
