/*
 * Supplies a fixed query name and queries file by overriding two hooks inherited from the
 * technology request base class.
 */
package com.sydalia.infra.sitemap.requests.sla;

/**
 * Technology request that runs GetInstancesByTechnology from in_wizards.xml.
 */
public class RequestGetTechnologyInstances extends RequestGetByTechnology 
{
	public static final String REQUEST_TYPE = "get-technology-instances";
	
	protected String getQueryName()
	{
		return "GetInstancesByTechnology";
	}

	protected String getQueriesFile()
	{
		return "in_wizards.xml";
	}
}
