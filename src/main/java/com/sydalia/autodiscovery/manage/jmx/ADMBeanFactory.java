/*
 * Holds one instance of each JMX data provider in static fields, created when the class is first
 * initialised, and returns that same object on every call. The agent registers these instances
 * with the MBean server, and any other caller that asks gets the very objects the server exposes.
 */
package com.sydalia.autodiscovery.manage.jmx;

/**
 * ADManager MBeans data providers factory
 */
public class ADMBeanFactory {
	private static ADManagerData m_ADManagerData = new ADManagerData();
	private static DetectorsExecutionsData m_detectorsExecutionsData = new DetectorsExecutionsData();
	private static TopologyData m_topologyData = new TopologyData();
	private static DetectorsFactoryData m_detectorsFactoryData = new DetectorsFactoryData();
	private static ITLHostsTransportCacheData m_ITLHostsTransportCacheData = new ITLHostsTransportCacheData();
	private static ADTLData m_adtlData = new ADTLData();

	public static ADManagerData getADManagerDataMBean() {
		return m_ADManagerData;
	}

	public static DetectorsExecutionsData getDetectorsExecutionsDataMBean() {
		return m_detectorsExecutionsData;
	}

	public static TopologyData getTopologyDataMBean() {
		return m_topologyData;
	}

	public static DetectorsFactoryData getDetectorsFactoryDataMBean() {
		return m_detectorsFactoryData;
	}

	public static ITLHostsTransportCacheData getITLHostsTransportCacheDataMBean() {
		return m_ITLHostsTransportCacheData;
	}

	public static ADTLData getADTLDataMBean() {
		return m_adtlData;
	}
}
