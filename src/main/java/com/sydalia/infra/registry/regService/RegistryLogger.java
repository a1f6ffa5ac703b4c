/*
 * Creates the registry's logger under a fixed name on first request, then hands the same instance
 * to later callers.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class RegistryLogger {

    //gets the logger name
    static String LOGGER_NAME = "com.sydalia.registry";
    
 // Logger.
 	private static Logger logger = null;

 	// Get Logger
 	public static Logger getLogger() {
 		// Loaded only on the first call, while the field is still null; later calls return the
 		// cached logger.
 		if(logger == null)
 			logger = LogService.loadLogger(LOGGER_NAME, null, "IN", "FP", null, null, false, null);
 		return logger;
 	}
    
}
