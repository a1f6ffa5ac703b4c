/*
 * Handles a progress marker by reading the next output line as 'current out-of' and passing both
 * numbers to the script's progress display. When the two are equal it also marks the script
 * finished. The result is not kept.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

/**
 * script result that indicates a progress update (percentage of progress...)
 */
public class ScriptResultProgress extends ScriptResult
{
	public boolean saveResult()
	{
		return false;
	}

	public void analyzeResult() throws PssInternalException
	{
		String line = getScript().readLine();
		if (line == null)
		{
			throw new InfraException(null, "missing progress details");
		}
		int position = line.indexOf(" ");
		if (position == -1)
		{
			throw new InfraException(null, "progress details should be in format of 'current out-of'");
		}
		String currentString = line.substring(0, position);
		String outOfString = line.substring(position + 1);

		// Both parts must be plain integers, or parseInt throws NumberFormatException. For
		// example, '3 10' reports 3 of 10, and '10 10' also finishes the script.
		int current = Integer.parseInt(currentString);
		int outOf = Integer.parseInt(outOfString);
		if (current == outOf)
		{
			getScript().setFinished();
		}
		GuiApiProgress.updateProgress(getScript().getScriptGuiApi(), current, outOf, "script update from stdout");
	}
}
