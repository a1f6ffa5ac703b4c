package com.sydalia.autodiscovery.manage.jmx;

/**
 * Management MBean interface End point - write end point
 * 
 * The DetectorsFactory state.
 * 
 */
public interface DetectorsFactoryDataMBean {

	/**
	 * Re-initializes the DetectorsFactory.
	 * 
	 */
	public void reInitialize();

	}
