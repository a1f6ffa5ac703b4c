/*
 * Runs a subclass's work between DTMonitor.enterCritical and leaveCritical; doWork is final, so no
 * subclass can skip the section.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTMonitor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class DTRequestWithMonitor extends DTRequest
{
	public final void doWork() throws PssInternalException
	{
		DTMonitor.enterCritical();
		try
		{
			doWorkWithMonitor();
			DTMonitor.leaveCritical();
		}
		catch (Throwable e)
		{
			DTMonitor.leaveCritical();
			throw new InfraException(e, "error in request");
		}
	}

	public abstract void doWorkWithMonitor() throws PssInternalException;
}
