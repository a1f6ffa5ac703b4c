/*
 * Looks up a configured server only when its Windows automatic parameter is true, as a setup entry
 * that needs no response. The scope test and the parameter names both come from ServerEntryUtil,
 * built from the same prefix.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Resolves the server only when the Windows automatic option was chosen for it.
 */
public class EntryServerVerifyWindowsAutomatic extends CollectionEntryNoResponse
{
	private String m_prefix;
	private ServerEntryUtil m_util;

	public EntryServerVerifyWindowsAutomatic(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_prefix = prefix;
		m_util = new ServerEntryUtil(prefix, existsParameter);
		m_util.handleScope(this);
	}

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	@Override
	protected boolean isScopeExist(boolean fastVerification) throws PssInternalException
	{
		// The utility's scope test runs before the parent's, and fastVerification passes unchanged
		// to both.
		if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", fastVerification))
			return false;

		return super.isScopeExist(fastVerification);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The result of the lookup is discarded, so the lookup itself is the check.
		if (!getParameters().getParameterValueAsBoolean(m_util.getParameterName(this, "server-machine-windows-automatic-"), true))
			return;

		// The lookup key joins the prefix and a fixed suffix, so prefix "srv" reads
		// "srv-server-machine-name".
		getSetupProcess().getServers().getServerByParameter(m_prefix + "-server-machine-name", true);
	}
}
