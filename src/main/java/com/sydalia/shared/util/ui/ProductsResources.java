/*
 * Holds resource values per product code, each product's values kept in one Parameters. The class
 * is Serializable, so a proxy can send one back as a response object. attach asks the given proxy
 * for its resource updates, reads a ProductsResources from the response stream and saves it.
 * Saving writes each resource not yet defined in the default language's UI constants to the local
 * proxy and leaves existing ones alone. updateProxySdkResources only sends its request and reads
 * no response.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.Serializable;
import java.util.HashMap;

public class ProductsResources implements Serializable {

	static final long serialVersionUID = -6393712036465713928L;
	
	private HashMap<String,Parameters> m_productsResources;
	
	public ProductsResources() {
		m_productsResources = new HashMap<String, Parameters>();
	}
	
	
	public void add(String productCode, String resource, String value) throws PssInternalException {
		Parameters resources = m_productsResources.get(productCode);
		// The first value for a product creates its Parameters entry, and later values for that
		// product go into the same entry.
		if (resources == null) {
			resources = new Parameters();
			m_productsResources.put(productCode, resources);
		}
		resources.setParameter(new Parameter(resource, value));
	}
	
	
	public String toString() {
		return m_productsResources.toString();
	}

	/***************************************************************************
	 * Get the resources updates from the given proxy and save the ones that
	 * are not known locally.
	 * 
	 * @param dbProxy
	 * @throws PssInternalException
	 **************************************************************************/
	public void attach(DbProxy dbProxy) throws PssInternalException {
		Requestor rq = new Requestor("in-main-simple-handler-with-user", 
									 dbProxy.getFullName(), dbProxy.getPort());
		
		rq.addRequest("attach-get-proxy-updates-resources");
		
		rq.sendRequests();
		
		ProductsResources obj = (ProductsResources)EnhancedObjectStream.getObjectFromStream(rq.getResponseStream());
	
		// save runs on the received object, not on this one, so this instance's own entries are
		// not saved here.
		obj.save();
	}
	
	
	public void updateProxySdkResources(DbProxy dbProxy) throws PssInternalException {
		Requestor rq = new Requestor("in-main-simple-handler-with-user", 
									 dbProxy.getFullName(), dbProxy.getPort());
		
		rq.addRequest("attach-updates-proxy-sdk-resources");
		
		rq.sendRequests();
	}
	
	
	private void save() throws PssInternalException {
		for (String productCode : m_productsResources.keySet()) {
			Parameters resources = m_productsResources.get(productCode); 
			for (Parameter res : resources.getParameters().values()) {
				saveParameter(productCode, res);
			}
		}
	}
	
	private void saveParameter(String productCode, Parameter res) throws PssInternalException {
		// the parameter name carries a one character prefix before the resource code
		String resourceCode = res.getName().substring(1);
		
		// A resource code that is already known in the default language is skipped, so this method
		// never overwrites a local value.
		if (new UiMessageConstants(UiLanguage.DEFAULT).getConstant(resourceCode) != null) {
			return;
		}

		new UiMessageConstants(UiLanguage.DEFAULT).setConstantOnLocalProxy(productCode, resourceCode, res.getValue());
	}
}
