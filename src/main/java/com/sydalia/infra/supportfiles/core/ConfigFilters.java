package com.sydalia.infra.supportfiles.core;

/**
 * Reads the filter settings of a server's support collection from the registry branch
 * /registry/products/infrastructure/support/filters.
 */
public class ConfigFilters extends Config
{
	public ConfigFilters(Server server, Mode configurationMode, Mode realMode)
	{	super(configurationMode, realMode, server);
	}

	protected String getConfigurationPath()
	{	return "filters";
	}

	protected boolean	configTypeProduct()
	{	return	false;
	}
}
