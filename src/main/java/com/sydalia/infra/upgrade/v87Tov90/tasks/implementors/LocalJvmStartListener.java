/*
 * Brings the local JVM into FocalPoint mode: it sets the shared inI3FP flag, starts the
 * infrastructure product's listeners, checks the database and loads the logger.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.exception.PssInternalException;

public class LocalJvmStartListener extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException 
	{
		// Static flag set before listeners start; LocalJvmStopListener clears it again.
		CommunicationForI3FP.inI3FP = true;
		new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).startListeners();
		
		// Database check and logger loading run only after the listeners are up.
		I3FocalPointMain.checkDatabase(false);
		I3FocalPointMain.loadLogger();
	}
}
