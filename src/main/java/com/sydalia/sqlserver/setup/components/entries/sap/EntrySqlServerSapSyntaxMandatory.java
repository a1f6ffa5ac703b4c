/*
 * A syntax-priority entry with no checks of its own that runs only in a SQL Server environment.
 * invoke builds a ProxyConfiguration from the process's proxy and returns null outside SQL Server.
 * Otherwise it defers to the inherited invoke.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

import org.jdom.Element;

public class EntrySqlServerSapSyntaxMandatory extends CollectionEntryNoResponse
{
	public EntrySqlServerSapSyntaxMandatory(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration configuration = new ProxyConfiguration(getSetupProcess().getProxy());

		// Returning null skips the inherited invocation entirely for other environments.
		if (!configuration.isSqlServerEnvironment())
			return null;

		return super.invoke();
	}

	/**
	 * No work is done here; the entry's behavior lies in the environment check in invoke.
	 */
	@Override
	protected void execute() throws PssInternalException
	{
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

}
