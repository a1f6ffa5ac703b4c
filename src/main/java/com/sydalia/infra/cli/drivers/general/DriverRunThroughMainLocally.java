/*
 * Restricts a main-JVM driver to the main server: the final doWork checks this first and then
 * hands over to the inherited redirection flow.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

public abstract class DriverRunThroughMainLocally extends DriverRunThroughMainFromAnyProxy {

	@Override
	public final void doWork() throws PssInternalException
	{
		// must run only on a main server
		MainInformation.verifyMainServer();
		
		super.doWork();
	}

}
