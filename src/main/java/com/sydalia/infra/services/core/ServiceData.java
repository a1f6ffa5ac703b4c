package com.sydalia.infra.services.core;

/**
 * One service listed by psin_infra: its name, its init file and the account it starts under.
 */
public class ServiceData {

	private String m_serviceName;
	private String m_serviceInitFile;
	private String m_serviceStartName;

	public ServiceData(String serviceName, String serviceInitFile, String serviceStartName) {
		m_serviceName = serviceName;
		m_serviceInitFile = serviceInitFile;
		m_serviceStartName = serviceStartName;
	}

	public String getServiceName() {
		return m_serviceName;
	}

	public String getServiceInitFile() {
		return m_serviceInitFile;
	}

	public String getServiceStartName() {
		return m_serviceStartName;
	}
}
