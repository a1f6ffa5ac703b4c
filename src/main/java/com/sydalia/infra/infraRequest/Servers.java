/*
 * Answers a servers request by running the query named by the request's command attribute from
 * in_servers.xml, with the request's child elements as query parameters. The result is wrapped in
 * a response element named from SERVERS_CONST. Any failure is logged and turned into an error
 * element inside that same response rather than thrown.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

public class Servers extends AbsRequestHolder implements Access
{

	private static String SERVERS_CONST="Servers";
	private static String QUEY_FILE="in_servers.xml";

        /**
         * Returning true makes SingleRequest.perform require an administrator before this request
         * runs.
         */
        @Override
	public boolean checkAccess() {
		return true;

	}

    @Override
	public Element perform() throws PssInternalException {
    	super.perform();
        String commandType = m_request.getAttributeValue("command"); 

        Element response = new Element(EnhancedString.lower(SERVERS_CONST));
        
        try {
        	Parameters ht = buildDbVars(m_request, false);
        	// detach removes the query result from its previous parent, since JDOM rejects adding
        	// an element that already has one.
        	response.addContent(DBUtils.performQuery(ht, QUEY_FILE, commandType, I3DbQuery.getPoolName()).detach());
        	logger.log(Level.FINE, "-1", "response is", new Object[] {ht, response});
        }catch(Exception ex) {
        	logger.log(Level.WARNING, "1000126", "Can't complete " + commandType + "command for servers", new Object[] {commandType}, ex);
        	response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " 
        			+ commandType + "command for server. see log files."));
        }
        
        return response;
    }

    /**
     * Builds the query parameters from the request's child elements (upper-cased names, trimmed text).
     */
    private Parameters buildDbVars(Element elRoot, boolean isAttribyte) throws PssInternalException
    {
        Element elTmp;
        Parameters htmp = new Parameters();

       // Only the false case fills the map; passing true returns empty Parameters. Children are
       // read from m_request, not from elRoot.
       if (!isAttribyte){
            Iterator<?> it = m_request.getChildren().iterator();
            while (it.hasNext())
            {
                elTmp = (Element) it.next();
                htmp.setParameter(EnhancedString.upper(elTmp.getName()), elTmp.getText().trim());
            }
        }
        return htmp;
    }

}
