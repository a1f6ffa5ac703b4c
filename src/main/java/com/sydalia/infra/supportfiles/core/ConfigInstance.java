/*
 * Config for product instances: it stores the instance name in an inherited field and builds the
 * configuration path from the product and technology codes.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;

public class ConfigInstance extends Config
{
	private ProductCode m_productCode;

	private TechnologyCode	m_techCode;

	public ConfigInstance
	(	Server server,	ProductCode productCode, TechnologyCode techCode,	String name,
		Mode configurationMode, Mode realMode,  SupportType supportType
	)
	{	super(configurationMode, realMode, server);

		m_instanceName = name;
		m_productCode = productCode;
		m_techCode = techCode;
		m_supportType = supportType;
	}
	
	/**
	 * The instance name is not part of the path; prefix X, product P and technology T give
	 * X/P/instances/T.
	 */
	protected String getConfigurationPath()
	{	
		return m_supportType.getCustomFolderPrefix() + "/" + m_productCode + "/instances/" + m_techCode;
	}
	
	protected boolean configTypeProduct()
	{	return true;
	}
}
