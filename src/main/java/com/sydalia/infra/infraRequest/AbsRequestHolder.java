package com.sydalia.infra.infraRequest;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Abstract Message Request Handler Class
 * The real Message Request Handler should be implemented in a subclass 
 */
public abstract class AbsRequestHolder extends DelayedUpdate 
{
	protected static final Logger logger = LogService.loadLoggerUniqueComponent( "com.sydalia.infra.infraRequest", "IN", "FP", null);
	
    /**
	 * Related Request 
	 */
	public static final String COMMAND =  "command" ;
	
	protected Element m_request;
	
	private GlobalRequest m_global;
	
	public void setGlobalRequest( GlobalRequest theGlobalRequest )
	{
		m_global = theGlobalRequest;
	}
	public GlobalRequest getGlobalRequest()
	{
		return m_global;
	}
    
	/**
	 * instance of the handler action
	 */
	public void setRequest( Element request ) throws Exception
	{
		m_request = request;
	}
	
    /**
     * perform the action of the object ( default no perform )
     * return null if no action need to reply 
     * get parameter from our environment 
     * finaly after calling this method , you need to get the response
     * Response is constructed by using the paarmeters in the request and their get accessors 
     * 
     */
	public Element perform() throws PssInternalException
	{
        // if there was an Add update required delay the update
		String commandType = m_request.getAttributeValue("command");
		// A request without a command attribute leaves the flag untouched.
		if (commandType != null)
		{
			// Matching ignores case and checks only the prefix, so "addApptier" and "UpdateX" both
			// count as changes.
			if (EnhancedString.upper(commandType).startsWith("ADD"))
			   setDatabaseUpdated(true);
			else if (EnhancedString.upper(commandType).startsWith("UPDATE"))
			   setDatabaseUpdated(true);
			else if (EnhancedString.upper(commandType).startsWith("DELETE"))
			   setDatabaseUpdated(true);
		}
		// This base never builds a reply.
		return null;
	}

}
