package com.sydalia.autodiscovery.detectors;

/**
 * If the detector is a service discovery detector, then this object will contain
 * details about each service. Its service name, its command line and its PID.
 */
public class Service {

	private String m_serviceName;
	private String m_serviceCommand;
	private String m_servicePid;

	/**
	 * Constructor used to create service objects.
	 * @param serviceName the name of the service
	 * @param serviceCommand the command line of the service
	 * @param servicePid the service PID
	 */
	public Service (String serviceName, String serviceCommand, String servicePid) {
		// Name and command must be non-null for equals to work.
		this.m_serviceName = serviceName;
		this.m_serviceCommand = serviceCommand;
		this.m_servicePid = servicePid;
	}
	
	
	/**
	 * Returns the command line of the service.
	 * @return the service command line.
	 */
	public String getServiceCommand() {
		return m_serviceCommand;
	}
	
	
	/**
	 * Sets the command of the service
	 * @param command the new command to be set.
	 */
	public void setServiceCommand(String command) {
		m_serviceCommand = command;
	}
	
	/**
	 * Sets the pid of the service
	 * @param pid the new pid to be set.
	 */
	public void setservicePid(String pid) {
		m_servicePid = pid;
	}
	
	/**
	 * Returns the pid of the service.
	 * @return the service pid
	 */
	public String getServicePid() {
		return m_servicePid;
	}

	
	/**
	 * Returns the name of the service.
	 * @return the service name
	 */
	public String getServiceName() {
		return m_serviceName;
	}
	
	/**
	 * Sets the name of the service
	 * @param serviceName the new service name to be set.
	 */
	public void setServiceName(String serviceName) {
		m_serviceName = serviceName;
	}
	
	/**
	 * Returns equal if and only of the other service has the same name and the same command line.
	 */
	public boolean equals (Object obj) {
		boolean rc = false;
		if (obj instanceof Service) {
			Service newService = (Service)obj;
			// The PID is not compared, so services differing only in PID are equal.
			if (m_serviceName.equals(newService.getServiceName()) && 
							m_serviceCommand.equals(newService.getServiceCommand())) {
				rc =  true;
			}
		}
		return rc;
	}
	
	/**
	 * hash code for the service
	 */
	public int hashCode(){
	    return (m_serviceName + " - " + m_serviceCommand).hashCode();
	}

	/**
	 * Returns a string representation of the service object.
	 */
	public String toString() {
		// Format is "name - command - pid", for example "svc - /bin/svc - 42".
		return m_serviceName + " - " + m_serviceCommand + " - " + m_servicePid;		
	}
}
