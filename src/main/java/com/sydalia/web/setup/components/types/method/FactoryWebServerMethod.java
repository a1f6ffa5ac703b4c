/*
 * Registry of the web server methods Basic, Digest and NTLM, keyed by each method's own code. The
 * first constructor call builds it into a static table shared by all later instances. getByName
 * creates an instance for a code, and getAllTypes returns every registered handler in
 * WebServerMethod's natural order.
 */
package com.sydalia.web.setup.components.types.method;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class FactoryWebServerMethod {
	private static ClassesTable<WebServerMethod> m_types = null;
	
	public FactoryWebServerMethod() throws PssInternalException {
		// Later constructions return here, so the handlers are registered only once however many
		// factories are created.
		if (m_types != null) {
			return;
		}
		
		ClassesTable<WebServerMethod> types =
			new ClassesTable<WebServerMethod>();
		
		WebServerMethod method = null;

		// Each throwaway instance supplies its own code as the key, so lookups by name match the
		// codes the method classes define.
		method = new WebServerMethodBasic();
		types.addClassHandler(method.getCode(), WebServerMethodBasic.class);
		
		method = new WebServerMethodDigest();
		types.addClassHandler(method.getCode(), WebServerMethodDigest.class);
		
		method = new WebServerMethodNTLM();
		types.addClassHandler(method.getCode(), WebServerMethodNTLM.class);
		
		m_types = types;
	}
	
	public WebServerMethod getByName(String name) throws PssInternalException {
		return m_types.getClassInstance(name, true);
	}

	public LinkedList<WebServerMethod> getAllTypes() throws PssInternalException {
		LinkedList<WebServerMethod> types = new LinkedList<WebServerMethod>();
		
		Iterator it = m_types.getAllHandlers().iterator();
		while (it.hasNext()) {
			WebServerMethod type = (WebServerMethod) it.next();
			types.add(type);
		}
		
		// The order comes from WebServerMethod's own comparison, not from the order of
		// registration above.
		Collections.sort(types);
		
		return types;
	}
}
