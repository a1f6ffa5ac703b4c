package com.sydalia.infra.supportfiles.core;

/**
 * Reads the log settings of a server's support collection from the registry branch
 * /registry/products/infrastructure/support/logs.
 */
public class ConfigLogs extends Config
{
	public ConfigLogs(Server server, Mode configurationMode, Mode realMode)
	{	super(configurationMode, realMode, server);
	}

	protected String getConfigurationPath()
	{	return "logs";
	}

	protected boolean	configTypeProduct()
	{	return	false;
	}
}
