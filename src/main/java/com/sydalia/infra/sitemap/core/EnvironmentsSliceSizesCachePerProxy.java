/*
 * Holds, for one proxy, the slice size of each environment as that proxy reports it. The
 * constructor fills the map once with a single request to the proxy, and later lookups only read
 * that map.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;

import org.jdom.Element;

public class EnvironmentsSliceSizesCachePerProxy {
	private HashMap<Integer,Integer> m_environmentsSliceSize;
	private int m_proxyId;
	
	public EnvironmentsSliceSizesCachePerProxy(int proxyId) throws PssInternalException {
		m_proxyId = proxyId;
		m_environmentsSliceSize = new HashMap<Integer,Integer>();
		sendRequest();
	}

	private void sendRequest() throws PssInternalException {
		Requestor requestor = new Requestor("in-nrt-simple", "/proxy/"+m_proxyId);
		requestor.addRequest("get-environments-slices");
		requestor.setTimeout(30000);
		requestor.sendRequests();
		Element response = requestor.getFirstResponse();
		getEnvironments(response);
	}

	private void getEnvironments(Element response) throws PssInternalException {

		Element environments = response.getChild("environments-slices");
		// Each child of "environments-slices" gives one environment id and its slice size, and
		// both attributes are mandatory; if an id repeats, the last value read wins.
		for (Element environment : XMLUtility.getChildren(environments)) {
			int environmentId = XMLUtility.getAttributeMandatoryAsInt(environment ,"environment-id");
			int environmentSlice = XMLUtility.getAttributeMandatoryAsInt(environment ,"slice-size");
			m_environmentsSliceSize.put(environmentId, environmentSlice);
		}
	}

	/**
	 * Returns null for an environment the proxy did not report, so callers need their own
	 * fallback.
	 */
	public Integer getEnvironmentSliceSize(int  environmentId) {
		return m_environmentsSliceSize.get(environmentId);
	}
}
