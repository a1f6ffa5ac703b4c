/*
 * Checks that a server is available through
 * EntryServerVerifyConnectionWithUser.verifyServerAvailable, but only when the
 * EntryServerForceAdvanced entry reports the listener up. isMandatory also needs the
 * ServerEntryUtil to call the entry mandatory. The entry is in scope only when the per-server port
 * key is.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerVerifyConnectionWithoutUser extends CollectionEntryNoResponse {

	private String m_prefix;
	private ServerEntryUtil m_util;
	
	public EntryServerVerifyConnectionWithoutUser(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_prefix = prefix;
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}
	
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		if (!m_util.isScopeExists(this, "server-machine-port-", mandatory)) {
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

	public boolean isRequired() throws PssInternalException {
		EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
		
		// This is the reverse of the with-user entry, which is not required when the listener is
		// up. So for the same listener state, at most one of the two entries requires verification
		// on that account.
		if (!forceAdvanced.isListenerUp()) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		if (!isRequired()) {
			return;
		}
		
		EntryServerVerifyConnectionWithUser.verifyServerAvailable(getSetupProcess(), m_prefix);
	}
}
