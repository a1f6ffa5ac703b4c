package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.ADManager;

/**
 * Session factory used when AD runs in this JVM (not as a standalone JVM reached through RMI).
 */
public class ADSessionFactoryImpl extends AbstractADSessionFactory
{
	protected ADManagerService getADManagerService() throws ADException
	{
		return ADManager.getInstance();
	}

	protected ADSession createADSession(ADSessionProperties sessionProperties) throws ADException
	{
		return new ADSessionImpl(sessionProperties);
	}
}
