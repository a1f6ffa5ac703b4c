package com.sydalia.infra.main.core;

/**
 * Service in-ui-update-pw-adapter: has the portal's adapters settings manager update the
 * performance warehouse adapter.
 */
public class UiUpdateAsdPwAdapter extends UiAbstractAsdHandler
{
	@Override
	protected String getUiAsdMethod()
	{
		return "updatePwAdapter";
	}
}
