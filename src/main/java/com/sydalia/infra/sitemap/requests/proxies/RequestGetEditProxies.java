package com.sydalia.infra.sitemap.requests.proxies;

/**
 * The proxies the user may execute on (edit), rather than only view.
 */
public class RequestGetEditProxies extends RequestGetProxies
{
	public static final String REQUEST_TYPE = "get-edit-proxies";

	public RequestGetEditProxies()
	{
		super();
		m_executePermission = true;
	}
}
