/*
 * Detects one field that holds setup XML content for a server, whose name the ServerEntryUtil
 * builds with the prefix "setup-xml-". When defaults are needed, the server port is stored under
 * the per-server port key. Server parameters are then built from "<prefix>-server-machine-name",
 * and a SetupFile's content becomes the field's default. The scope check requires the per-server
 * port key before the base check.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerSetupXml extends CollectionEntryDetectOneField {

	private ServerEntryUtil m_util;
	/**
	 * Kept to build the "<prefix>-server-machine-name" key for ServerParameters in handleDefaults.
	 */
	private String m_prefix;
	
	public EntryServerSetupXml(SetupProcess setupProcess, String prefix, String serverNameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, serverNameParameter);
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
		return false;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return m_util.getRequiredField(this, "setup-xml-");
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		String serverName = m_util.getServerName(this);
		
		// Stores the port under "server-machine-port-" plus the server name. For example, a server
		// named srv1 uses "server-machine-port-srv1". This happens before the setup file is built.
		getParameters().setParameter("server-machine-port-" + serverName, m_util.getServerPort(this));
		
		ServerParameters parameters = new ServerParameters(getSetupProcess(), m_prefix + "-server-machine-name", true);
		
		SetupFile setupFile = new SetupFile(parameters, getSetupProcess());
		
		getDefaults().setDefaultValue(getRequiredField(), setupFile.getContent());
	}


}
