/*
 * Answers a get-sql-standard-details request with one sql-standard-details element, whose children
 * are filled by the infrastructure database edition helper; nothing in the request is read.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.infraRequest.InfraDBUtils;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetSqlStandardDetails implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-sql-standard-details";

	@Override
	public void doWork(Element request, Element response) throws Throwable 
	{
		Element parameters = new Element("sql-standard-details");
		
		InfraDBUtils.addEditionParameters(parameters);
		
		response.addContent(parameters);
	} 
	
	@Override
	public InputStream getReturnedStream() throws Throwable 
	{
		// The answer is XML only, so no stream is returned.
		return null;
	}
}
