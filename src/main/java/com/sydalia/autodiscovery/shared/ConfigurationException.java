package com.sydalia.autodiscovery.shared;

/**
 * Thrown when a configuration file cannot be read or holds a value of the wrong kind.
 */
public class ConfigurationException extends Exception
{
	static final long serialVersionUID = 47L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
