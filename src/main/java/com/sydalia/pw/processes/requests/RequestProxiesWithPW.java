/*
 * Supplies the proxy rows for a proxies request. getDbProxies reads the request's "requestFrom"
 * child, records whether it came from an hour group and loads proxies through ProxiesWithPw.
 * addAdditionalColumns then adds a USE_PARTITIONS element to each proxy, but only for requests not
 * from an hour group. getDbProxies must run first, since it sets the flag that
 * addAdditionalColumns reads.
 */
package com.sydalia.pw.processes.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.requests.RequestProxiesRowSet;
import com.sydalia.pw.processes.core.ProxiesWithPw;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestProxiesWithPW extends RequestProxiesRowSet {
	
	// Xml element names
	public final static String USE_PARTITIONS_ELEMENT_NAME = "USE_PARTITIONS";
	
	// Instance vars
	private boolean m_isRequestFromHourGroup = false;		
	
	/**
	 * @see com.sydalia.infra.main.requests.RequestProxiesRowSet#getDbProxies
	 */
	@Override
	public DbProxies getDbProxies(String userId) throws PssInternalException {
		// Remember what we came from 
		String requestFrom = getRequest().getChildText("requestFrom");
		if (requestFrom != null && requestFrom.equalsIgnoreCase("hourGroup")) {
			m_isRequestFromHourGroup = true;
		}
		// Passes the inverse of the flag: requestFrom "HOURGROUP" makes the flag true and passes
		// false, while a missing or other value passes true.
		return new ProxiesWithPw(userId, m_isRequestFromHourGroup?false:true).getProxies();
	}
	
	/**
	 * @see com.sydalia.infra.main.requests.RequestProxiesRowSet#addAdditionalColumns
	 */
	@Override
	public void addAdditionalColumns(Element proxyXML, DbProxy dbProxy) throws PssInternalException {
		if(!m_isRequestFromHourGroup) {
			Element usePartitionElement = new Element(USE_PARTITIONS_ELEMENT_NAME);
			boolean usePartition = ProxiesWithPw.isPwUsingPartitions(dbProxy.getId());
			usePartitionElement.setText(Boolean.toString(usePartition));
			proxyXML.addContent(usePartitionElement);
		}
	}

}
