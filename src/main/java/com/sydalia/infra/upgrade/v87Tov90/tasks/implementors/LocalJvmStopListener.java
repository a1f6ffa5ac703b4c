/*
 * Undoes LocalJvmStartListener. It shuts down two database targets, force-releasing each
 * connection pool, then attaches to and stops the product's listeners and clears the inI3FP flag.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

public class LocalJvmStopListener extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException 
	{
		// The main-thread flag is set for the first shutdown and release and cleared for the
		// second, so the order of these steps matters.
		MainThread.setMainThread(true);
		
		// 'main' entries
		runDbCommand("SHUTDOWN SCRIPT");
		// Pool released right after its shutdown command.
		ConnectionManager.getInstance().forceRelease("main", false);
		
		MainThread.setMainThread(false);
		
		// 'hsql' entries
		runDbCommand("SHUTDOWN SCRIPT");
		ConnectionManager.getInstance().forceRelease("hsql", false);
		
		// attach() is called on the new PreciseServer before stopListeners().
		PreciseServer preciseServer = new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		preciseServer.attach();
		preciseServer.stopListeners();
		
		// Cleared last, matching where LocalJvmStartListener set it.
		CommunicationForI3FP.inI3FP = false;
	}

}
