/*
 * Config at product level: its configuration path is the support type's custom folder prefix
 * followed by the product code, so prefix X and product P give X/P.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.ProductCode;

public class ConfigProduct extends Config
{
	private ProductCode m_productCode;

	public ConfigProduct
	(	Server server, ProductCode productCode, Mode configurationMode, Mode realMode, SupportType supportType
	)
	{	super(configurationMode, realMode, server);
		m_productCode = productCode;
		m_supportType = supportType;
	}

	protected String getConfigurationPath()
	{	String path = m_supportType.getCustomFolderPrefix() + "/" + m_productCode;
		return path;
	}
	protected boolean	configTypeProduct()
	{	return	true;
	}
}
