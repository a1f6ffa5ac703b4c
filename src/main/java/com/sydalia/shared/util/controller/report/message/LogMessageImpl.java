/*
 * Reads a message's text, log level, log message id and parameter names from configuration, and
 * exposes them through getters. Until init runs, the getters return null or an empty list.
 */
package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A message with the level and resource id it is logged with. Configuration: text, optional
 * parameters/parameter (rule status value names), optional log-level (default WARNING) and
 * optional log-msg-id.
 */
public class LogMessageImpl implements Message
{
	private String m_text;
	private List<String> m_parametersNames = new ArrayList<String>();
	private Level m_logLevel;
	private String m_logMsgId;

	@Override
	public void init(Conf configuration) throws Exception
	{
		m_text = configuration.getString("text", null);
		// The level name is trimmed and matched ignoring case, so " info " gives INFO. Any other
		// name makes init fail with a ConfigurationException.
		m_logLevel = toLevel(configuration.getString("log-level", "WARNING").trim());
		m_logMsgId = configuration.getString("log-msg-id", null);
		if (m_text != null)
		{
			m_text = m_text.trim();
		}
		if (m_logMsgId != null)
		{
			m_logMsgId = m_logMsgId.trim();
		}

		List<Conf> parameters;
		try
		{
			// A missing parameters entry throws ConfigurationException, which is caught so that
			// the message simply has no parameters.
			parameters = configuration.getConf("parameters").getConfsList("parameter");
		}
		catch (ConfigurationException e)
		{
			parameters = Collections.emptyList();
		}
		Iterator<Conf> iter = parameters.iterator();
		while (iter.hasNext())
		{
			// Names keep configuration order, which is the order in which they fill the message's
			// parameters.
			m_parametersNames.add(iter.next().getValue());
		}
	}

	private static Level toLevel(String name)
	{
		String upper = name.toUpperCase();
		if (upper.equals("SEVERE")) return Level.SEVERE;
		if (upper.equals("WARNING")) return Level.WARNING;
		if (upper.equals("INFO")) return Level.INFO;
		if (upper.equals("CONFIG")) return Level.CONFIG;
		if (upper.equals("FINE")) return Level.FINE;
		if (upper.equals("FINER")) return Level.FINER;
		if (upper.equals("FINEST")) return Level.FINEST;
		throw new ConfigurationException("Unknown log-level \"" + name + "\"");
	}

	public String getText()
	{
		return m_text;
	}

	public List<String> getParametersNames()
	{
		// Returns the field's own list, so changes by the caller affect this message.
		return m_parametersNames;
	}

	public Level getLogLevel()
	{
		return m_logLevel;
	}

	public String getLogMsgId()
	{
		return m_logMsgId;
	}
}
