package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;

/**
 * Factory to create a machine object based on its OS.
 *  
 */
public class MachineFactory {

	/**
	 * create the relevant Machine for machine - OS type.
	 * @param session  the session that encapsulate the machine .
	 * @return Machine 'valid' instance.
	 * @throws ADException unable to find relevant instance.
	 */
	public static Machine createMachine(InfraSessionWrapper session)
			throws ADException {
		// The OS type is compared case-insensitively. Any value other than unix or windows throws
		// code 1. A new instance is built on every call.
		Machine machine = null;
		if (session.getHostOSType().equalsIgnoreCase(
				"unix")) {
			machine = new UnixMachine(session);
		} else if (session.getHostOSType().equalsIgnoreCase(
				"windows")) {
			machine = new WindowsMachine(session);
		} else {
			throw new ADException(new StringBuilder("Unable to create machine for unknown machine:"). append(  session.getHostName()).
			 append(" OS type: ").append(session.getHostOSType()).toString(), 1);
		}
		return machine;
	}
}
