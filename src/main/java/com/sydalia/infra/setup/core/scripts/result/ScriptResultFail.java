package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * script result that indicates a failure
 * the failure error is defined by a resource
 */
public class ScriptResultFail extends ScriptResult
{
	private UiMessage m_error;

	public boolean saveResult()
	{
		return true;
	}

	public void analyzeResult() throws PssInternalException
	{
		//gets the resource
		m_error = getResourceFromScript();
		// if the resource has a code that is allowed to be ignored, no exception will be thrown
		if (!getScript().isIgnoreErrorRequired(m_error.getCode()))
		{
			GuiApiProgress.updateProgressMessage(getScript().getScriptGuiApi(), m_error);
			throw new InfraException(m_error);
		}
	}

	public UiMessage getError() { return m_error; }
}
