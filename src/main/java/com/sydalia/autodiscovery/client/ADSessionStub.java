/*
 * A session variant whose inherited calls all go to the manager service returned by RMIServices.
 */
package com.sydalia.autodiscovery.client;

public class ADSessionStub extends AbstractADSession 
{
	public ADSessionStub(ADSessionProperties sessionProperties)
	{
		super(sessionProperties);
	}

	protected ADManagerService getADManagerService() throws ADException
	{
		return RMIServices.getADManagerService();
	}
}
