/*
 * Supplies the query name and the queries file that the technology lookup base class runs.
 */
package com.sydalia.infra.sitemap.requests.sla;

public class RequestGetTechnologyApptiers extends RequestGetByTechnology 
{
	public static final String REQUEST_TYPE = "get-technology-apptiers";
	
	protected String getQueryName()
	{
		return "GetApptiesByTechnology";
	}

	protected String getQueriesFile()
	{
		return "in_wizards.xml";
	}
	

}
