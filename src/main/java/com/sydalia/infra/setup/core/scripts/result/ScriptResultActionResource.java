package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * script result that indicates there are ActionItems to be displayed to the user
 * the ActionItems are defined by a resource
 */
public class ScriptResultActionResource extends ScriptResult
{
	public boolean saveResult()
	{
		return true;
	}


	public void analyzeResult() throws PssInternalException
	{
		//gets the resource
		UiMessage uiMessage = getResourceFromScript();
		// The action item is tied to an installation. A script without one fails here, after its
		// resource has already been read from stdout.
		ComponentInstallation installation = getScript().getComponentInstallation();
		if (installation == null)
		{
			throw new InfraException(null, "installation is missing for script");
		}
		ActionItem item = new ActionItem(installation, getSetupProcess(), uiMessage);
		// Items accumulate in the process's list; saveResult returns true for this result.
		getSetupProcess().getActionItems().add(item);
	}
}
