/*
 * Runs after the service user has been collected, and returns no response. When the per-server
 * "server-machine-service-authentication-user-" key is in scope, execute asks the ServerEntryUtil
 * to set the default for a changed server name. The entry is never mandatory.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerServiceUserValidate extends CollectionEntryNoResponse {

	private ServerEntryUtil m_util;
	
	public EntryServerServiceUserValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}
	
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		// The helper's check for the per-server key comes first. When it fails, the base scope
		// check is skipped and false is returned.
		if (!m_util.isScopeExists(this, "server-machine-service-authentication-user-", mandatory)) {
			return false;
		}
		return super.isScopeExist(mandatory);
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		
		m_util.setDefaultForChangedServerName(this, "server-machine-service-authentication-user-");
	}


}
