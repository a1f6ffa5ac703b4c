package com.sydalia.shared.ddml;

/**
 * Parameters of the DDML reading. The system property "ddml.use-re" set to false turns off the
 * name pattern checks (table, column, index, view and statistics names); they are on by default.
 */
public class ParametersLoader
{
	public static final String USE_RE_PROPERTY = "ddml.use-re";

	private static ParametersLoader m_instance = null;

	private final boolean m_useRE;

	private ParametersLoader()
	{
		m_useRE = !"false".equalsIgnoreCase(System.getProperty(USE_RE_PROPERTY));
	}

	public static synchronized ParametersLoader getInstance()
	{
		if (m_instance == null)
			m_instance = new ParametersLoader();
		return m_instance;
	}

	public boolean shouldUseRE()
	{
		return m_useRE;
	}
}
