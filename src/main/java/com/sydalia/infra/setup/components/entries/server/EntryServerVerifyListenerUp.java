/*
 * High-priority entry that runs CheckServerUp for the named server on the process's proxy. It does
 * so only when SetupProcessServer.isInstalledOnServer returns true for this prefix; otherwise
 * execute returns without checking. The entry is never mandatory, and its scope check is inherited
 * unchanged.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerVerifyListenerUp extends CollectionEntryNoResponse {

	private ServerEntryUtil m_util;
	private String m_prefix;
	
	public EntryServerVerifyListenerUp(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
		// Kept for the isInstalledOnServer call in execute.
		m_prefix = prefix;
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		
		if (!SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix)) {
			return;
		}
		
		// The proxy and server name are read from the current process and parameters when execute
		// runs, not at construction.
		CheckServerUp check = new CheckServerUp(getSetupProcess(), getSetupProcess().getProxy(), m_util.getServerName(this));
		check.invoke();
	}
}
