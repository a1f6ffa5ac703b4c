/*
 * Builds the support-collection settings for one server from a registry branch under
 * /registry/products/infrastructure/support, named by the subclass's configuration path. Each
 * getRequiredData call reloads the branch and hands it to a new Data, which is set up by product,
 * logs or filters rules.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public abstract class	Config
{
	protected Mode m_configurationMode = null;
	protected Mode m_realMode = null;
	protected SupportType m_supportType;

	protected Server m_server = null;

	protected String m_instanceName = null;

	private Data m_data = null;

	public Config(Mode configurationMode, Mode realMode, Server server)
	{	m_configurationMode = configurationMode;
		m_realMode = realMode;
		m_server = server;
	}

	public Data getRequiredData() throws PssInternalException
	{	loadFromRegistry();

		return m_data;
	}

	protected abstract String getConfigurationPath();
	
	protected abstract boolean configTypeProduct();

	private void	loadFromRegistry() throws PssInternalException
	{	String path = "/registry/products/infrastructure/support/" + getConfigurationPath();
		Element	result = QuickRegistry.getTree(path, false);
		if (result == null)
		{	return;
		}

		// A new Data replaces the previous one only once the tree is found.
		m_data =	new	Data();
		// the Config is responsible for the crossing of configTypeProduct and ConfigType
		// the Data is responsible for configuring the mode and scope
		if (configTypeProduct())
		{	m_data.initFromConfigProduct(result, m_configurationMode, m_realMode , m_server, m_instanceName);
		}
		else if ("logs".equals(getConfigurationPath()))
		{	m_data.initFromConfigLogs(result, m_configurationMode, m_server);
		}
		else if ("filters".equals(getConfigurationPath()))
		{	m_data.initFromConfigFilters(result, m_configurationMode, m_server);
		}
		else
		{
			// Any non-product path other than "logs" or "filters" ends here with InfraException.
			throw	new	InfraException(null,	"invalid support configuration type (" + getConfigurationPath() + ")");
		}
	}
}
