/*
 * A base factory whose subclasses supply the manager service and the session type. startAD and
 * shutdownAD forward to that subclass-supplied service.
 */
package com.sydalia.autodiscovery.client;

public abstract class AbstractADSessionFactory 
{
	protected abstract ADManagerService getADManagerService() throws ADException;
	
	protected void startAD() throws ADException
	{
		getADManagerService().startAD();
	}
	
	protected void shutdownAD() throws ADException
	{
		getADManagerService().shutdownAD();
	}	

	protected abstract ADSession createADSession(ADSessionProperties sessionProperties) throws ADException;
}
