/*
 * Pairs an Instance with a server IP string as a serializable value whose equals and hashCode
 * depend on both parts, so pairs can be compared or hashed by content.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

public class I3FPInstanceServer implements Serializable{

    private static final long serialVersionUID = 6584364764467013314L;

    private Instance i3FPInstance;
	private String i3ServerIP;
	
	public I3FPInstanceServer(Instance i3FPInstanceArg, String i3ServerIPArg) {
		i3FPInstance = i3FPInstanceArg;
		i3ServerIP = i3ServerIPArg;
	}

	/**
	 * @return the i3FPInstance
	 */
	public Instance getI3FPInstance() {
		return i3FPInstance;
	}

	/**
	 * @param instance the i3FPInstance to set
	 */
	public void setI3FPInstance(Instance instance) {
		i3FPInstance = instance;
	}

	/**
	 * @return the i3ServerIP
	 */
	public String getI3ServerIP() {
		return i3ServerIP;
	}

	/**
	 * @param serverIP the i3ServerIP to set
	 */
	public void setI3ServerIP(String serverIP) {
		i3ServerIP = serverIP;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean rc = false;
		
		// Both getters are dereferenced directly, so equals and hashCode need a non-null instance
		// and IP.
		rc = (this == obj);
		if (!rc) {
			if (obj instanceof I3FPInstanceServer) {
				I3FPInstanceServer otherInstance = (I3FPInstanceServer)obj;
				rc = this.getI3FPInstance().equals(otherInstance.getI3FPInstance());
				if (rc) {
					rc = this.getI3ServerIP().equals(otherInstance.getI3ServerIP());
				}
			}
		}
		return rc;
	}
	@Override
	public int hashCode() {
		// Adding the two hashes keeps hashCode consistent with equals, since equal pairs have
		// equal parts and so equal sums.
		return this.getI3FPInstance().hashCode() + this.getI3ServerIP().hashCode();
	}
}
