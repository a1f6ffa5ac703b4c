/*
 * Rebuilds the detectors factory on request and replies "+OK", or "+FAIL:" followed by the
 * exception message when the rebuild throws. The exception is logged after the failure reply is
 * written.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.logger.Level;

public class DetectorsFactoryServ extends AdRequestRedirectToMain{
	@Override
	public void doWork(ServerClassDataInterface clientData, Integer proxyId) throws Exception
	{
		try
		{
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "DetectorsFacotryServ has received request to re-init the detectors factory", null);
			DetectorsFactory.reInitialize();
			clientData.getOutputStream().write("+OK".getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
		}
		catch(Throwable throwable)
		{
			// A throwable with no message produces the reply "+FAIL:null", since string
			// concatenation renders null that way.
			clientData.getOutputStream().write(("+FAIL:" + throwable.getMessage()).getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
			ADLogger.focalLogger.log(Level.SEVERE, "Unable to run initialization of detectors factory", throwable);
		}	
	}
}
