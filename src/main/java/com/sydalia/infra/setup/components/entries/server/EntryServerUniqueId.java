/*
 * Detects a single field, the service unique id of one server. Its name and defaults both come
 * from a ServerEntryUtil given the key prefix "server-machine-service-unique-id-". The constructor
 * adds the "detected-proxy-id" scope before passing the entry to m_util.handleScope, and the entry
 * is never mandatory.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerUniqueId extends CollectionEntryDetectOneField {

	private ServerEntryUtil m_util;
	
	public EntryServerUniqueId(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}

	/**
	 * Only the base check runs. Unlike EntryServerUniqueIdValidate, no per-server key is checked
	 * first.
	 */
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		return super.isScopeExist(mandatory);
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return m_util.getRequiredField(this, "server-machine-service-unique-id-");
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		m_util.loadDefaultForChangedServerName(this, "server-machine-service-unique-id-");
	}
}
