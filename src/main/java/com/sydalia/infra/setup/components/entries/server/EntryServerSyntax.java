/*
 * Syntax-priority check for a server entry. execute validates both the server name and the full
 * name with ServerParameters.validateName. It then copies the port into the per-server
 * "server-machine-port-" key and validates it there. The ServerEntryUtil decides whether the entry
 * is mandatory, and the entry is in scope only when that port key is.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerSyntax extends CollectionEntryNoResponse {

	private ServerEntryUtil m_util;
	
	public EntryServerSyntax(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		
		addScope("detected-proxy-id");
		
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
		return m_util.isMandatory(this);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		
		ServerParameters.validateName(m_util.getServerName(this));
		ServerParameters.validateName(m_util.getServerFullName(this));
		
		// The port is set before validatePort so the check reads the value just stored. For server
		// "srv1", both calls use the key "server-machine-port-srv1".
		String serverName = m_util.getServerName(this);
		getParameters().setParameter("server-machine-port-" + serverName, m_util.getServerPort(this));
		getParameters().validatePort("server-machine-port-" + serverName, true);
	}

    
	
	
}
