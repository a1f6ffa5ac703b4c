/*
 * Handles the whole output with a single ScriptResultActionText, analyzed with false, instead of
 * one result per line. It then calls setFinished, so checkFinished passes without the output
 * reporting completion.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionText;
import com.sydalia.shared.exception.PssInternalException;

public class ScriptFullTextOldApi extends ScriptCollection
{
	private String m_result;

	public ScriptFullTextOldApi(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);
	}

	@Override
	protected void loopOnScriptResults() throws PssInternalException
	{
		ScriptResultActionText result = new ScriptResultActionText();
		result.setScript(this);
		result.setSetupProcess(getSetupProcess());

		result.analyzeResult(false);

		getScriptResults().addLast(result);
		
		setFinished();
	}

	public String getText()
	{
		return m_result;
	}
}
