/*
 * Creates ADSessionStub sessions and gets the manager service from RMIServices, which the
 * inherited startAD and shutdownAD then call.
 */
package com.sydalia.autodiscovery.client;

public class ADSessionFactoryStub extends AbstractADSessionFactory 
{
	protected ADSession createADSession(ADSessionProperties sessionProperties) throws ADException
	{
		return new ADSessionStub(sessionProperties);
	}
	
	protected ADManagerService getADManagerService() throws ADException
	{
		return RMIServices.getADManagerService();
	}	
}
