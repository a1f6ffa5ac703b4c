/*
 * Answers "get-proxies-filter-list". It loads the proxies the user may view, applies the request's
 * filter, sort and paging to them, and appends the EnhancedList output for the column named in the
 * request. The answer goes only into the response element, so no stream is returned.
 */
package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.sitemap.core.ProxyFieldGetter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetFilterProxies implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-proxies-filter-list";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
		DbProxies proxies = new ProxiesCore(userId, new UiLanguage(request), null).getViewProxies();
		String columnName = XMLUtility.getChildTextMandatory(request, "column-name");
		printFilteredList(columnName, request, response, true, proxies);
	}

	/**
	 * EnhancedList receives a fresh LinkedList copy of items, so whatever it does to its list
	 * leaves the caller's collection unchanged.
	 */
	private void printFilteredList(String fieldName, Element request, Element response, boolean removeEmpty, List<DbProxy> items)
		throws PssInternalException
	{
		UiLanguage language = new UiLanguage(request);
		LinkedList<DbProxy> proxies = new LinkedList<>();
		proxies.addAll(items);
		EnhancedList<DbProxy> enhancedList = new EnhancedList<>(proxies, new ProxyFieldGetter());
		// The filter runs before getList, so the column list reflects the filtered proxies; the
		// rowset info element this call returns is not used here.
		enhancedList.handleFilterSortAndPaging(request, true, false, false);
		response.addContent(enhancedList.getList(fieldName, language, removeEmpty));
	}

	/**
	 * Always null, because the result is written into the response element instead of a stream.
	 */
	@Override
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}
}
