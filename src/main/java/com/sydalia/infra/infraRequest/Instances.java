/*
 * Answers an instances request by turning the request's child elements into query parameters,
 * running the command named by the request's command attribute against a query file, and putting
 * the result under one response element. Failures do not escape perform; they become an error
 * element inside that same response.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

public class Instances extends com.sydalia.infra.infraRequest.AbsRequestHolder implements com.sydalia.infra.infraRequest.Access
{
	private static String INSTANCES_CONST = "Instances";
	/**
	 * Query file passed to DBUtils.performQuery together with the command attribute and the pool
	 * name.
	 */
	private static String QUEY_FILE = "in_instances.xml";
	
	/*  
	 * @see com.sydalia.infra.infraRequest.Access#checkAccess()
	 */
	public boolean checkAccess()
	{
		return true;
	}
	
	/*
	 * @see com.sydalia.infra.infraRequest.AbsRequestHolder#perform()
	 */
	public Element perform() throws PssInternalException
	{
		super.perform();
		
		// Read before the try so that the catch block can name the failed command in its log entry
		// and error text.
		String commandType = m_request.getAttributeValue("command");
		
		Element response = new Element(EnhancedString.lower(INSTANCES_CONST));

		try 
		{
			// With the flag false, every child element of the request becomes a parameter.
			Parameters ht = buildDbVars(m_request,false);
			
			// PU is queried as PF
			if (ht.getParameterValue("PRODUCT-CODE",true).equalsIgnoreCase("PU"))
			{
				ht.setParameter("PRODUCT-CODE", "PF");
			}
			
			// detach() takes the query result out of its own document so it can be added under the
			// response.
			response.addContent(DBUtils.performQuery( ht, QUEY_FILE, commandType, I3DbQuery.getPoolName() ).detach());  					 		
			
			logger.log(Level.FINE, "-1", "response is", new Object[]{ht, response});
	
		}
		catch (Exception x)
		{
			// Any exception from building parameters or running the query ends here. It is logged,
			// and the response gets error 11238 in place of data, so the method still returns
			// normally.
			logger.log(Level.WARNING, "1000106","Can't complete " + commandType + "command for instances.",new Object[] {commandType}, x);  					 		
			response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for instance. see log files." ));
		}
		
		return response;
	}
	
	
	/**
	 * Keys are each child's name passed through EnhancedString.upper, and values are the trimmed
	 * text. The children come from m_request, and elRoot is not read. With isAttribyte true the
	 * map comes back empty.
	 */
	private Parameters buildDbVars(Element elRoot, boolean isAttribyte) throws PssInternalException
	{
		Element elTmp;
		Parameters htmp = new Parameters();
		
		if (!isAttribyte)
		{
			for (Iterator it=m_request.getChildren().iterator();it.hasNext();)
			{
				elTmp = (Element)it.next();
				htmp.setParameter(EnhancedString.upper(elTmp.getName()), elTmp.getText().trim());
			}
		}
		
		return htmp;
	}
}
