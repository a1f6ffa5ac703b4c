/*
 * Records whether a request changed the database, and an InformerParameters value. Only subclasses
 * or classes in this package can set them, through the protected setters.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.informer.InformerParameters;

public class DelayedUpdate {

	private boolean m_updated = false;
	private InformerParameters m_informerParameters = null;
	
	public InformerParameters getInformer() {
		return m_informerParameters;
	}

	public boolean isDatabaseUpdated() {
		return m_updated;
	}

	protected void setDatabaseUpdated(boolean b) {
		m_updated = b;
	}

	protected void setInformer(InformerParameters parameters) {
		m_informerParameters = parameters;
	}

}
