/*
 * Adds a message when this agent's Oracle helper config at
 * products/oracle/<instance>/etc/helper.cfg, relative to the working directory, contains
 * "pss_int_trace" or "pss_debug"; a missing file is skipped silently.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerOracleDebug extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		String file = "products/oracle/" + getAgent().getDisplayInstanceName();
		file += "/etc/helper.cfg";
		if (!new File(file).exists())
		{
			return;
		}

		String data = new EnhancedFile(file).getAllData();
		if (!data.contains("pss_int_trace") &&  !data.contains("pss_debug"))
		{
			return;
		}
		
		UiMessage uiMessage = new UiMessage(11198,"debug is on");
		uiMessage.setParameter("file",file);
		addMessage(uiMessage);
	}
}
