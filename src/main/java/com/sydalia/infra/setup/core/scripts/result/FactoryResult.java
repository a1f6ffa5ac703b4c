package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

/**
 * factory class to provide script result handler according to the text read from stdout
*/
public class FactoryResult
{
	/**
	 * Maps the first word of a script stdout line to the result class handling it, e.g. a line
	 * starting with "PROGRESS" selects ScriptResultProgress.
	 */
	protected ClassesTable<ScriptResult> m_results = new ClassesTable<ScriptResult>();

	public FactoryResult()
	{
		m_results.addClassHandler("FAIL-RESOURCE", ScriptResultFail.class);
		m_results.addClassHandler("ACTION-RESOURCE", ScriptResultActionResource.class);
		m_results.addClassHandler("ACTION-TEXT-START", ScriptResultActionText.class);
		m_results.addClassHandler("PROGRESS", ScriptResultProgress.class);
		m_results.addClassHandler("PROGRESS-RESOURCE", ScriptResultProgressResource.class);
		m_results.addClassHandler("DETECTED", ScriptResultDetect.class);
		m_results.addClassHandler("XML", ScriptResultXml.class);
	}

	/**
	 * returns complete list of connected handlers, used by factories that are inherited from this factory
	 * @return complete map class->handler
	 */
	public ClassesTable<ScriptResult> getHandlers()
	{
		return m_results;
	}

	/**
	 * finds a handler by the (trimmed) first word of the line
	 * @param line line containing class (maybe message)
	 * @param allowActionItems allow ActionItems
	 * @return the handler found for the line
	 * @throws PssInternalException
	 */
	public ScriptResult produce(String line, boolean allowActionItems) throws PssInternalException
	{
		String className = line.trim();
		// the first word of the line is the class name
		int pos = className.indexOf(" ");
		// Only a space splits the keyword. "  DETECTED extra" gives "DETECTED"; a line without a
		// space is used whole as the key.
		if (pos != -1)
		{
			className = className.substring(0, pos);
			className = className.trim();
		}
		try
		{
			ScriptResult result = m_results.getClassInstance(className, true);
			if (!allowActionItems && result instanceof ScriptResultActionResource)
			{
				// This rejection is caught just below and rethrown wrapped as "bad result from
				// script", the same as a failed lookup.
				throw new InfraException(null, "action items are not allowed in this script");
			}
			return result;
		}
		catch (InfraException e)
		{
			throw new InfraException(e, "bad result from script");
		}
	}
}
