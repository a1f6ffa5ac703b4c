/*
 * Sets up JMX management for the application: creates an MBean server in the fixed domain,
 * registers the six shared data providers from ADMBeanFactory, then registers an HTML adaptor on
 * the configured JMX port and starts it. Each bean is registered under
 * "AutoDiscoveryDomain:name=<label>". All steps run in one try block, so the first failure is
 * logged at SEVERE and every later registration, and the adaptor start, are skipped.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class ADJMXAgent {
	/**
	 * Null until init runs; each call to init creates and assigns a fresh server.
	 */
	private MBeanServer mbs = null;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ADJMXAgent m_ADJMXAgent = new ADJMXAgent();
	/**
	 * Built together with the agent; init gives it a port, registers it and starts it, and
	 * stopADAgent stops it.
	 */
	private HtmlAdaptorServer m_adapter = new HtmlAdaptorServer();
	private static final String adDomain = "AutoDiscoveryDomain";

	public static ADJMXAgent getInstance() {
		return m_ADJMXAgent;
	}

	public void init() {
		// Standard JMX registration needs each class to implement an interface named after it plus
		// "MBean", as ADManagerData does with ADManagerDataMBean.
		mbs = MBeanServerFactory.createMBeanServer(adDomain);
		try {
			ADManagerData adManagerData = ADMBeanFactory
					.getADManagerDataMBean();
			ObjectName ADManagerMBeanON = new ObjectName(adDomain
					+ ":name=ADManager");
			mbs.registerMBean(adManagerData, ADManagerMBeanON);

			ADTLData adtlData = ADMBeanFactory.getADTLDataMBean();
			ObjectName ADTLMBeanON = new ObjectName(adDomain + ":name=ADTL");
			mbs.registerMBean(adtlData, ADTLMBeanON);

			DetectorsExecutionsData detectorsExecutionsData = ADMBeanFactory
					.getDetectorsExecutionsDataMBean();
			ObjectName DetectorsExecutionON = new ObjectName(adDomain
					+ ":name=DetectorsExecution");
			mbs.registerMBean(detectorsExecutionsData, DetectorsExecutionON);

			TopologyData topologyData = ADMBeanFactory.getTopologyDataMBean();
			ObjectName topologyON = new ObjectName(adDomain + ":name=Topology");
			mbs.registerMBean(topologyData, topologyON);

			DetectorsFactoryData detectorsFactoryData = ADMBeanFactory
					.getDetectorsFactoryDataMBean();
			ObjectName detectorsFactoryON = new ObjectName(adDomain
					+ ":name=DetectorsFactory");
			mbs.registerMBean(detectorsFactoryData, detectorsFactoryON);

			ITLHostsTransportCacheData itlHostsTransportCacheData = ADMBeanFactory
					.getITLHostsTransportCacheDataMBean();
			ObjectName ITLHostsTransportCacheDataON = new ObjectName(adDomain
					+ ":name=ITLHostsTransportCache");
			mbs.registerMBean(itlHostsTransportCacheData,
					ITLHostsTransportCacheDataON);

			// The port is also a key property of the name; with a configured port of 9000 the name
			// is "AutoDiscoveryDomain:name=htmladapter,port=9000".
			ObjectName adapterName = new ObjectName(adDomain
					+ ":name=htmladapter,port="
					+ ADConfig.getADConfig().getJMXPort());
			// The port must be set before start, which binds the adaptor to it.
			m_adapter.setPort(ADConfig.getADConfig().getJMXPort());
			mbs.registerMBean(m_adapter, adapterName);
			m_adapter.start();
		} catch (Exception e) {
			// Reached on a malformed name, a name already registered, or a start failure.
			ADLogger.focalLogger.log(Level.SEVERE, "1005147", e);
		}
	}

	public void stopADAgent() {
		m_adapter.stop();
	}
}
