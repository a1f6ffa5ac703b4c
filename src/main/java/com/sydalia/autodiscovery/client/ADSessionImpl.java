package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.ADManager;

/**
 * Client session of an AD that runs in this JVM: every call goes to the ADManager.
 */
public class ADSessionImpl extends AbstractADSession
{
	public ADSessionImpl(ADSessionProperties sessionProperties)
	{
		super(sessionProperties);
	}

	protected ADManagerService getADManagerService() throws ADException
	{
		return ADManager.getInstance();
	}
}
