/*
 * Static access point for the thin client: it reports whether thin is enabled, hands out one
 * lazily created shared producer, the available-instances client and a new logger per call, and
 * sets two system properties. Call setProperties before I3Time first checks PRECISE_SSL_FOLDER,
 * because I3Time caches that check until clearCache runs.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerApi;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesClient;
import com.sydalia.shared.exception.PssInternalException;

public class FactoryThin 
{
    public static volatile InterfaceThinProducer m_producer; 
    
	/**
	 * check if thin client is configured as working.
	 * @throws PssInternalException
	 */
	public static boolean isEnabled () throws PssInternalException
	{
		boolean isEnabled;
		// Enabled means exactly the registry's trial flag; nothing else is checked.
		isEnabled = ThinRegistrySettings.isTrial ();

		return isEnabled;
	}
	
	/**
	 * set properties to get thin-vis connection.
	 * @param folder
	 * @param instanceName
	 */
	public static void setProperties (String folder, String instanceName)
	{
		System.setProperty ("PRECISE_SSL_FOLDER", folder);
		System.setProperty ("PRECISE_SSL_INSTANCE", instanceName);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one ThinProducer.
	 */
	public static synchronized InterfaceThinProducer getProducer ()
	{
	    if (m_producer == null)
	        m_producer = new ThinProducer ();
	    
        return m_producer;
	}
	
	public static InterfaceThinAvailableInstances getAvailableInstances () throws PssInternalException
	{
		return ThinAvailableInstancesClient.getInstance ();
	}
	
	public static InterfaceThinLogger getLogger (String configurationName, String fileName)
	{
	    return new ThinClientLoggerApi (configurationName, fileName);
	}

}
