/*
 * Config for one installation of a product: the constructor hands the modes and server to Config
 * and keeps the codes that getConfigurationPath joins into a folder path.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;

public class ConfigInstallation extends Config
{
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;

	public ConfigInstallation
	(	Server server,	ProductCode productCode, InstallationCode installationCode,
		Mode configurationMode, Mode realMode,  SupportType supportType
	)
	{	super(configurationMode, realMode, server);

		m_productCode = productCode;
		m_installationCode = installationCode;
		m_supportType = supportType;
	}

	protected String getConfigurationPath()
	{	String path = m_supportType.getCustomFolderPrefix() + "/" + m_productCode + "/installations/" + m_installationCode;
		return path;
	}
	
	protected boolean	configTypeProduct()
	{	return	true;
	}
}
