package com.sydalia.infra.main.core;

/**
 * Service in-ui-handle-asd: has the portal's adapters settings manager handle the adapters
 * settings.
 */
public class UiAsdHandler extends UiAbstractAsdHandler
{
	@Override
	protected String getUiAsdMethod()
	{
		return "handleAsd";
	}
}
