/*
 * Describes an installed SDK technology by resolving its code through RegisteredProducts, then
 * reading its name from the technology table and its agent type from the registry integration
 * node; both values are loaded once in the constructor and exposed through getters.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;

import org.jdom.Element;

public class SdkTechnology
{
	public static final String SESSION_NAME = "technology";
	public static final String AGENT_TYPE_FILE = "file";
	public static final String AGENT_TYPE_ARM = "arm";
	/**
	 * Together with ETD_INTEGRATION_PATH these form
	 * registry/external/<code>/etd/application/integration, with the code inserted by its string
	 * form.
	 */
	private static final String REGISTRY_EXTERNAL_PATH = "registry" + File.separatorChar + "external" + File.separatorChar;
	private static final String ETD_INTEGRATION_PATH = File.separatorChar + "etd" + File.separatorChar + "application"
			+ File.separatorChar + "integration";
	private TechnologyCode m_technologyCode;
	private String m_agentType;
	private String m_techName;

	public SdkTechnology(String code) throws PssInternalException
	{
		m_technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(code);
		initTechnologyParameters();
	}

	public TechnologyCode getTechnologyCode()
	{
		return m_technologyCode;
	}

	public String getTechnologyName()
	{
		return m_techName;
	}

	public String getTechnologyAgentType()
	{
		return m_agentType;
	}

	private void initTechnologyParameters() throws PssInternalException
	{
		// The name is read once here, so later database changes are not seen by getTechnologyName.
		m_techName = DbTechnology.loadByCode(m_technologyCode, true).getName();
		setTechnologyAgentType();
	}

	/**
	 * Public, so callers can re-read the agent-type attribute; a missing attribute leaves
	 * m_agentType null, and any failure is wrapped with the registry path in the message.
	 */
	public void setTechnologyAgentType() throws PssInternalException
	{
		String techConfigPath = REGISTRY_EXTERNAL_PATH + m_technologyCode + ETD_INTEGRATION_PATH;
		try
		{
			Element integration = QuickRegistry.getTree(techConfigPath);
			m_agentType = integration.getAttributeValue("agent-type");
		}
		catch(Exception e)
		{
			throw new InfraException(e, "cannot get configuration for (" + techConfigPath + ")");
		}
	}

	/**
	 * Checks the code passed in, not this object's code; a missing network attribute gives false.
	 */
	public boolean isNetworkDefined(TechnologyCode techCode) throws PssInternalException
	{
		String techConfigPath = REGISTRY_EXTERNAL_PATH + techCode + ETD_INTEGRATION_PATH;
		try
		{
			Element integration = QuickRegistry.getTree(techConfigPath);
			// Only the exact value "yes" counts.
			return "yes".equals(integration.getAttributeValue("network"));
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error in retrieving data from INFRA DB");
		}
	}
}
