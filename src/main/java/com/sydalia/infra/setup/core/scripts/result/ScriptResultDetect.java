/*
 * Reads a detected name/value pair from the two output lines that follow the DETECTED marker, each
 * line starting with its keyword; the name must not be empty, while the value may be empty.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * script result that indicates a detection of a specific value
*/
public class ScriptResultDetect extends ScriptResult
{
	public static final String NAME = "NAME";
	public static final String VALUE = "VALUE";

	private String m_name;
	private String m_value;

	public boolean saveResult()
	{
		return true;
	}

	public void analyzeResult() throws PssInternalException
	{
		//first read name, second read value
		m_name = getDataFromLine(NAME);
		if (m_name.length() == 0)
		{
			throw new InfraException(null, "detected data name must be provided");
		}
		m_value = getDataFromLine(VALUE);
	}

	/**
	 * Reads one line, trims it and strips the keyword, so '  NAME  java_home ' gives 'java_home'.
	 * Only a prefix match is checked, so 'NAMES x' yields 'S x'. End of output or a different
	 * prefix throws.
	 */
	private String getDataFromLine(String dataName) throws PssInternalException
	{
		String line = getScript().readLine();
		if (line == null)
		{
			throw new InfraException(null, "'" + dataName + "' must be provided");
		}
		line = line.trim();
		if (!line.startsWith(dataName))
		{
			throw new InfraException(null, "detected data line must start with '" + dataName + "'");
		}
		line = line.substring(dataName.length()).trim();
		return line;
	}

	public String getDetectedName() { return m_name; }
	public String getDetectedValue() { return m_value; }
	public void setDetectedName(String name) { m_name = name; }
	public void setDetectedValue(String value) { m_value = value; }
}
