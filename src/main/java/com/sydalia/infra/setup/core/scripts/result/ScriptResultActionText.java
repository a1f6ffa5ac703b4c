package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * script result that indicates there are ActionItems to be displayed to the user
 * the ActionItems are defined by text, error messages...
 */
public class ScriptResultActionText extends ScriptResult
{
	private final static String END = "ACTION-TEXT-END";
	private String m_text = "";

	public boolean saveResult()
	{
		return true;
	}

	public void analyzeResult() throws PssInternalException
	{
		analyzeResult(true);
	}
	/**
	 * Collects lines until one exactly equals END, keeping a trailing newline on each. With
	 * endTextRequired false, end of stdout also ends the text.
	 */
	public void analyzeResult(boolean endTextRequired) throws PssInternalException
	{
		while (true)
		{
			String line = getScript().readLine();
			if (line == null)
			{
				if (endTextRequired)
				{
					throw new InfraException(null, END + " must be provided");
				}
				break;
			}
			// No trim here, so "ACTION-TEXT-END " with a trailing space is taken as text.
			if (line.equals(END))
			{
				break;
			}
			m_text += line + "\n";
		}
	}
	public String getActionItemsText() { return m_text; }
}
