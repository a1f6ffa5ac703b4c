/*
 * Answers an XML request by running a database query filtered by the request's technology element
 * and appending the query's result element to the response. Subclasses pick the query through
 * getQueryName and getQueriesFile. doWork reads the technology child and passes its text as the
 * tech_code parameter. Any query failure is wrapped in an InfraException that names the query.
 */
package com.sydalia.infra.sitemap.requests.sla;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public abstract class RequestGetByTechnology implements InterfaceRequestXml
{	
	public static final String TECHNOLOGY = "technology";
	
	public void doWork(Element request, Element response) throws PssInternalException
	{
		String queryName = null;
		String queryFile = null;
		Parameters queryParameters = new Parameters();
		
		// Get the technology element
		Element technology = request.getChild(TECHNOLOGY);
		// A request without a technology child fails here, before any query is run.
		if (technology == null)
			throw new InfraException(null, "missing "+TECHNOLOGY+" element in request");
		
		// Get the query name and file.
		queryName = getQueryName();
		queryFile = getQueriesFile();
		
		
		// Create the query parameters.
		queryParameters.setParameter("tech_code", technology.getText());
		Element answer;
		// Run the query and check the errors.
		try
		{
			answer = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
		}
		catch(Exception e)
		{
			throw new InfraException(e, "Error executing query '"+getQueryName()+"'");
		}
		// detach removes the answer from any parent it still has, because a JDOM element can be
		// added under only one parent.
		response.addContent(answer.detach());
	}

	public InputStream getReturnedStream()
	{
		return null;
	}
	
	protected abstract String getQueryName();
	
	protected abstract String getQueriesFile();
}
