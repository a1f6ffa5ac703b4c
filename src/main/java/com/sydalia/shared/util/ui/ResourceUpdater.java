/*
 * Carries one UI text resource (code, text, language, product code) to a proxy's JVM. sendToProxy
 * serializes the whole object into an "update-ui-resource" request addressed by the proxy's id. On
 * the receiving side, produce rebuilds the instance from the stream, and saveInProxyJvm stores the
 * text as a message constant for that language and product.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.InputStream;
import java.io.Serializable;

public class ResourceUpdater implements Serializable {
	/**
	 * A fixed id lets the receiving JVM deserialize what the sender wrote, as long as both hold
	 * the same fields.
	 */
	static final long serialVersionUID = 6235981782355160162L;
	private String m_code;
	private String m_text;
	private String m_language;
	private String m_productCode;
	
	public ResourceUpdater(String code, String text, String language, String productCode) {
		m_code = code;
		m_text = text;
		m_language = language;
		m_productCode = productCode;
	}
	
	
	/***************************************************************************
	 * send itself to the given proxy's jvm for storing the resource there.
	 *  
	 * @param db
	 * @throws PssInternalException
	 **************************************************************************/
	public void sendToProxy(DbProxy db) throws PssInternalException {
		// The target path is built from the proxy id, so id 7 gives "/proxy/7".
		Requestor req = new Requestor("in-main-simple-handler-with-user", 
				                      "/proxy/" + db.getId());
		
		req.addRequest("update-ui-resource");
		
		req.sendRequests(EnhancedObjectStream.getObjectAsStream(this));
	}
	
	/***************************************************************************
	 * produce an instance of Resource Updater from an input stream
	 * 
	 * @param in
	 * @return
	 * @throws PssInternalException
	 **************************************************************************/
	public static ResourceUpdater produce(InputStream in) throws PssInternalException {
		// The cast throws ClassCastException if the stream holds some other type.
		ResourceUpdater ru = (ResourceUpdater)EnhancedObjectStream.getObjectFromStream(in);
		
		return ru;
	}


	/**
	 * Wrapping the language in UiLanguage turns a null language into "en" before storing.
	 */
	public void saveInProxyJvm() throws PssInternalException {
		(new UiMessageConstants(new UiLanguage(m_language))).setConstantOnLocalProxy(
				m_productCode,
				m_code,
				m_text);		
	}

}
