/*
 * Returns a named field value for a list element that must be a DbProxy, answering
 * "IS_PRIMARY_PROXY" through ProxiesCore and every other name from the proxy itself.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

public class ProxyFieldGetter implements EnhancedListFieldInterface {

	@Override
	public String getFieldValue(Object listElement, String fieldName) 
			throws PssInternalException {
		
		DbProxy dbProxy = (DbProxy)listElement;
		
		if(fieldName.equals("IS_PRIMARY_PROXY"))
			return ProxiesCore.isPrimary(dbProxy);
		
		return dbProxy.getFieldValue(fieldName);
	} // getFieldValue

} // class ProxyFieldGetter
