/*
 * Detects a single field, the service authentication user of one server, for the setup collection.
 * Both the field name and its defaults go through a ServerEntryUtil given the key prefix
 * "server-machine-service-authentication-user-". The constructor adds the "detected-proxy-id"
 * scope before handing the entry to m_util.handleScope, and the entry is never mandatory.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerServiceUser extends CollectionEntryDetectOneField {

	private ServerEntryUtil m_util;
	
	public EntryServerServiceUser(SetupProcess setupProcess, String prefix, String serverNameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, serverNameParameter);
		m_util.handleScope(this);
	}
	
	/**
	 * Only the base-class scope check runs here. Unlike EntryServerServiceUserValidate, no
	 * per-server key is checked first.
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
		return m_util.getRequiredField(this, "server-machine-service-authentication-user-");
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		m_util.loadDefaultForChangedServerName(this, "server-machine-service-authentication-user-");
	}

}
