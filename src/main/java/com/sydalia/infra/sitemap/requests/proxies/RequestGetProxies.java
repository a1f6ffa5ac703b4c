/*
 * Answers "get-proxies". It loads either the proxies the user may execute or those the user may
 * view, and applies the request's filter, sort and paging to them. Each proxy is then written as a
 * rowset row with a primary flag and its installed database server name, and the rowset info
 * element is appended after the rows. This class sets m_executePermission to false, so only a
 * subclass or same-package code can switch it to the execute set.
 */
package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sitemap.core.ProxyFieldGetter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetProxies implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-proxies";

	protected boolean m_executePermission;

	public RequestGetProxies()
	{
		super();
		m_executePermission = false;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
		ProxiesCore proxiesCore = new ProxiesCore(userId, new UiLanguage(request), null);
		DbProxies dbProxies;
		if (m_executePermission)
		{
			dbProxies = proxiesCore.getExecuteProxies();
		}
		else
		{
			dbProxies = proxiesCore.getViewProxies();
		}
		LinkedList<DbProxy> proxies = new LinkedList<>();
		proxies.addAll(dbProxies);
		// handleFilterSortAndPaging must run on the proxies list before buildProxiesElement reads
		// that same list, so the rows come from the list as left by filtering and paging.
		Element rowsetInfo = new EnhancedList<>(proxies, new ProxyFieldGetter()).handleFilterSortAndPaging(request, true, true, true);
		Element proxiesResponse = buildProxiesElement(proxies);
		proxiesResponse.addContent(rowsetInfo);
		response.addContent(proxiesResponse);
	}

	/**
	 * Builds a "rowset" element with one row per proxy in list order. Each row is the proxy's
	 * rowset XML plus the IS_PRIMARY_PROXY and I3FP_SERVER_NAME children.
	 */
	private Element buildProxiesElement(List<DbProxy> list) throws PssInternalException
	{
		Element proxiesXml = new Element("rowset");
		String serverTagName = "I3FP_SERVER_NAME";
		for (DbProxy dbProxy : list)
		{
			Element proxyXml = dbProxy.toXml(new XmlSyntaxRowset());
			String isPrimary = ProxiesCore.isPrimary(dbProxy);
			proxyXml.addContent((new Element("IS_PRIMARY_PROXY")).setText(isPrimary));
			// For a primary proxy, both relay flags are forced to "F" in the output only; the
			// DbProxy object itself keeps its values.
			if (isPrimary.equals("T"))
			{
				proxyXml.getChild("PROXY_RELAY_TO_MAIN").setText("F");
				proxyXml.getChild("PROXY_RELAY_TO_SERVERS").setText("F");
			}
			// The server name is taken from the database server that the focal product
			// infrastructure reports as installed for this proxy.
			String serverName = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy).getName();
			proxyXml.addContent((new Element(serverTagName)).setText(serverName));
			proxiesXml.addContent(proxyXml);
		}
		return proxiesXml;
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
