package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * A script run outside any setup process, e.g. by an action item or the informer. It runs under
 * its own internal process, which only carries the GUI connection (null when there is none).
 */
public class StandaloneScript extends Script
{
	public StandaloneScript(GuiApi guiApi, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(new SetupProcessDummy(guiApi), serviceId, input, dbServer);
	}

	public StandaloneScript(GuiApi guiApi, String serviceId, ScriptInput input, String alias, boolean runOnBa) throws PssInternalException
	{
		super(new SetupProcessDummy(guiApi), serviceId, input, alias, runOnBa);
	}
}
