/*
 * Creates the inventory logger through LogService on the first getLogger call and returns that
 * cached instance on every later call.
 */
package com.sydalia.infra.inventory;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Inventory Logger.
 */
public class InventoryLogger  {
		private static Logger log = null;
		
		
		public static Logger getLogger() {
			if (log == null) {
				log = LogService.loadLogger(
						"com.sydalia.infra.inventory",
						null, 

						"IN",
            "FP",
						null,
						null,
						false,
						null);
			}
			return log;
		}
	

}
