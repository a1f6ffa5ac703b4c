/*
 * Registry of the web server bitness options, keyed by each option's own code. The first
 * constructor call builds it into a static table that all later instances share. getByName creates
 * an instance for a code, and getAllTypes returns the registered handlers sorted numerically by
 * code.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class FactoryWebServerBits {
	private static ClassesTable<WebServerBits> m_types = null;
	
	public FactoryWebServerBits() throws PssInternalException {
		// Later constructions return here, so the options are registered only once however many
		// factories are created.
		if (m_types != null) {
			return;
		}
		
		ClassesTable<WebServerBits> types =
			new ClassesTable<WebServerBits>();
		
		WebServerBits bits = null;

		// A throwaway instance supplies the key, so each registration matches the code the
		// subclass passes to its base.
		bits = new WebServerBits32();
		types.addClassHandler(bits.getCode(), WebServerBits32.class);
				
		bits = new WebServerBits64();
		types.addClassHandler(bits.getCode(), WebServerBits64.class);
				
		m_types = types;
	}
	
	public WebServerBits getByName(String name) throws PssInternalException {
		return m_types.getClassInstance(name, true);
	}

	public LinkedList<WebServerBits> getAllTypes() throws PssInternalException {
		LinkedList<WebServerBits> types = new LinkedList<WebServerBits>();
		
		Iterator it = m_types.getAllHandlers().iterator();
		while (it.hasNext()) {
			WebServerBits type = (WebServerBits) it.next();
			types.add(type);
		}
		
		Collections.sort(types);
		
		return types;
	}
}
