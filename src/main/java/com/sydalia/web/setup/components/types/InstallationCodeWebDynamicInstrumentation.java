package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Installation code "WWDYN" of the dynamic instrumentation of a web server, always tied to its instance.
 */
public class InstallationCodeWebDynamicInstrumentation extends InstallationCode
{
	public InstallationCodeWebDynamicInstrumentation()
	{
		super("WWDYN");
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
