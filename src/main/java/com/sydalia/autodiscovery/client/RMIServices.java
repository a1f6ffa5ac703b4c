/*
 * Holds the ADManagerService accessor that both stub classes in this package call.
 */
package com.sydalia.autodiscovery.client;

public class RMIServices 
{
	protected static ADManagerService getADManagerService()
	{
		return null;
	}
}
