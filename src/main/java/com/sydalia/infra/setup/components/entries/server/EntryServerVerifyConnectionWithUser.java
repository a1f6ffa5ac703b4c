/*
 * Checks that a server is available in the cases isRequired selects. verifyServerAvailable looks
 * the server up by the "<prefix>-server-machine-name" parameter. The entry is in scope only when
 * the per-server port, install user and encrypted password keys all are. Both isMandatory and
 * execute go through isRequired, which reads the EntryServerForceAdvanced entry and the windows
 * automatic flag.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerVerifyConnectionWithUser extends CollectionEntryNoResponse {

	private String m_prefix;
	private ServerEntryUtil m_util;
	
	public EntryServerVerifyConnectionWithUser(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_prefix = prefix;
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}
	
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		// The three per-server keys are checked in order. The first miss returns false without
		// checking the rest.
		if (!m_util.isScopeExists(this, "server-machine-port-", mandatory)) {
			return false;
		}
		if (!m_util.isScopeExists(this, "server-machine-install-user-", mandatory)) {
			return false;
		}
		if (!m_util.isScopeExists(this, "server-machine-install-encrypted-password-", mandatory)) {
			return false;
		}
		return super.isScopeExist(mandatory);
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		if (!m_util.isMandatory(this)) {
			return false;
		}
		return isRequired();	
	}
	
	/**
	 * return true if this entry is required:
	 * the listener is not up, the fields are not blocked and windows automatic authentication is not set
	 */
	public boolean isRequired() throws PssInternalException {
		EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
		
		if (forceAdvanced.isListenerUp() || forceAdvanced.isBlockFields()) {
			return false;
		}
		
		// A missing windows automatic flag counts as false, so the entry stays required.
		if (getParameters().getParameterValueAsBooleanWithDefault(
				m_util.getParameterName(this, "server-machine-windows-automatic-"), false)) {
			return false;
		}
		return true;
	}
	

	@Override
	protected void execute() throws PssInternalException {
		
		if (!isRequired()) {
			return;
		}
		
		verifyServerAvailable(getSetupProcess(), m_prefix);
	}
	
	
	/**
	 * Verifies that the server defined in the supplied parameters is available.
	 * @throws PssInternalException
	 */
	public static void verifyServerAvailable(SetupProcess setupProcess, String prefix) throws PssInternalException {
		// The returned server is not used; only the lookup call itself matters here. Two sibling
		// entries share this method.
		setupProcess.getServers().getServerByParameter(prefix + "-server-machine-name", true);
	}

}
