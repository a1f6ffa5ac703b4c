/*
 * Logs a timestamped line to standard output and ends the whole JVM with status 0. No reply is
 * written, because System.exit does not return.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.time.EnhancedTime;

public class ShutJVM
	implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-shutdown-listener";

	public void serverClassFunction(ServerClassDataInterface data)
	{
		System.out.println(new EnhancedTime().getTimeForTextMessage() + " Shutting JVM");
		System.exit(0);		
	}
}
