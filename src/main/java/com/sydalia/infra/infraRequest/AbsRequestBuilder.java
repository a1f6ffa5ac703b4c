/*
 * Base for request handlers that keep the request's XML attributes as identifiers. setRequest
 * stores the element, copies each attribute into a Parameters set, and turns singleNoWrap on when
 * that attribute reads YES in any letter case. prepareResponse then writes every stored identifier
 * back onto the response element, so setRequest must have run first or theAtributes is still null.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Finite Message Request Handler Class
 *
 */
public abstract class AbsRequestBuilder extends AbsRequestHolder 
{
	protected Parameters theAtributes=null;
	protected boolean singleNoWrap = false;
	
	public void setRequest( Element _request ) throws Exception
	{
		m_request = _request;
		theAtributes = getRequestIdentifiers( m_request ) ;
		String strTmp = theAtributes.getParameterValue("singleNoWrap", false);		
		if(strTmp != null && EnhancedString.upper(strTmp).equals("YES"))
		singleNoWrap = true;
	}

	/**
	 * @param requestElement
	 * @throws Exception
	 */
	protected Parameters getRequestIdentifiers( Element requestElement ) throws Exception
	{
		Parameters htmp = new Parameters();
		Iterator<?> en = requestElement.getAttributes().iterator();
		while (en.hasNext())
		{
		    Attribute atr =  (Attribute)en.next(); 
		    // Null entries from the attribute list are skipped.
		    if (atr != null)
		    	htmp.setParameter( atr.getName(), atr.getValue() ); 
		}
		return htmp;
	}
	
	public void prepareResponse (Element response) throws PssInternalException
	{
		//here we add the identifiers to the response
		String name;
		for ( Iterator<?> it =  theAtributes.getParameters().keySet().iterator();it.hasNext();)
		{
			name =((String)it.next());		 
			response.setAttribute( name, theAtributes.getParameterValue(name, true) );
		}
	}
}
