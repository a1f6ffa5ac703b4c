package com.sydalia.autodiscovery.manage.jmx;

/**
 * Management MBean interface End point - read end point
 * 
 * The actual transport mode the ITL uses.
 * 
 *
 */

public interface ITLHostsTransportCacheDataMBean {

	/*
	 * The ITL protocols used.
	 */
	public String getHostsTransportCache();

}
