/*
 * Management write end point that forwards reInitialize to DetectorsFactory.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.detectors.DetectorsFactory;

public class DetectorsFactoryData implements DetectorsFactoryDataMBean {

	public void reInitialize() {
		DetectorsFactory.reInitialize();
	}
}
