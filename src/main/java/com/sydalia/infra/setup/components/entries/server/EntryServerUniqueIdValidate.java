/*
 * Syntax-priority check of a server's service unique id. It runs only when the per-server
 * "server-machine-service-unique-id-" key is in scope. execute checks the value's length and its
 * characters, then asks the ServerEntryUtil to set the default for a changed server name.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerUniqueIdValidate extends CollectionEntryNoResponse {

	private ServerEntryUtil m_util;
	
	public EntryServerUniqueIdValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		
		m_util = new ServerEntryUtil(prefix, nameParameter);
		m_util.handleScope(this);
	}

	@Override
	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		if (!m_util.isScopeExists(this, "server-machine-service-unique-id-", mandatory)) {
			return false;
		}
		return super.isScopeExist(mandatory);
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		
		String parameterName = m_util.getParameterName(this, "server-machine-service-unique-id-");
		// The length limit is 40. After that, only English letters, digits, '-' and '_' are
		// accepted, so an id such as "srv_01-a" passes both checks.
		getParameters().validateLength(parameterName, true, 40);
		getParameters().validateEnglishAlphaNumeric(parameterName, "-_", true);
		
		m_util.setDefaultForChangedServerName(this, "server-machine-service-unique-id-");
	}


}
