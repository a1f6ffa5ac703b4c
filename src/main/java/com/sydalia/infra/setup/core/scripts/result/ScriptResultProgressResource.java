/*
 * Reads a resource message from the script output and shows it as the current progress message;
 * the result is not kept, since saveResult returns false.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class ScriptResultProgressResource extends ScriptResult
{
	public boolean saveResult()
	{
		return false;
	}

	public void analyzeResult() throws PssInternalException
	{
		UiMessage uiMessage = getResourceFromScript();
		GuiApiProgress.updateProgressMessage(getScript().getScriptGuiApi(), uiMessage);
	}
}
