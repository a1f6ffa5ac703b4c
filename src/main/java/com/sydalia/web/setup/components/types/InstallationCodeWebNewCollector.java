/*
 * Gives the new web collector the installation code WWNCOL. The code belongs to the web technology
 * of RegisteredProductWeb and always reports itself as connected to an instance, so each
 * installation goes with one web server instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Installation code "WWNCOL" of the new web collector, always tied to its instance.
 */
public class InstallationCodeWebNewCollector extends InstallationCode
{
	public InstallationCodeWebNewCollector()
	{
		super("WWNCOL");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
