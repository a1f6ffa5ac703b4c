/*
 * When the server's "server-machine-windows-automatic-" flag is on, this entry forces that
 * parameter and its defaults. It then checks, through
 * EntryServerVerifyConnectionWithUser.verifyServerAvailable, that the server named by
 * "<prefix>-server-machine-name" is available. With the flag off, execute does nothing. The entry
 * is never mandatory and is in scope only when the flag's key is.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerVerifyConnectionWindowsAutomatic extends CollectionEntryNoResponse {

	/**
	 * Used to build the server-name parameter key for the availability check.
	 */
	private String m_prefix;
	private ServerEntryUtil m_util;
	
	public EntryServerVerifyConnectionWindowsAutomatic(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}
	
	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", mandatory)) {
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
		String parameterName = m_util.getParameterName(this, "server-machine-windows-automatic-");
		if (!getParameters().getParameterValueAsBoolean(parameterName, true)) {
			return;
		}
		// Only when the flag is on are that field and its defaults forced, and the server checked.
		setParameterAndForceDefaults(parameterName, true);
		EntryServerVerifyConnectionWithUser.verifyServerAvailable(getSetupProcess(), m_prefix);
	}
}
